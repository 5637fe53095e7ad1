package net.fenvolor.web.request;

/**
 * Thrown when a requested resource cannot be found.
 *
 */
public class ResourceNotFoundException extends Exception {

  /**
   * Checked, so every caller must handle or declare a missing resource.
   */
  public ResourceNotFoundException(String message) {
    super(message);
  }
}
