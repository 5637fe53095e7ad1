// Stand-in for the protostore library's CrudException, which no registry serves.
package net.fenvolor.protostore;

/**
 * Raised when a store cannot be had or a store operation fails.
 */
public class CrudException extends Exception {

  public CrudException(String message) {
    super(message);
  }
}
