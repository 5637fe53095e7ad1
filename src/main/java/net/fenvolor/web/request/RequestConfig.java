package net.fenvolor.web.request;

import net.fenvolor.protostore.CrudException;

/**
 * Interface for different configurations that may be provided via servlet.
 * <br>
 *
 */
public interface RequestConfig {

  /**
   * Obtain the store for this request. Any implementation will need
   * to obtain the data, typically through the servlet context.
   *
   * @return the store for this request set
   */
  Store getStore() throws CrudException;

  /**
   * Ensure that the request closes down the underlying request.
   */
  void close();

  /**
   * Create a simple password hash of a given password.
   *
   * @param password the input password
   * @return a hash of the password (typically visible)
   */
  String passwordHash(String password);

  /**
   * Get the current domain for this request.
   *
   * @return the current domain for all requests.
   */
  String getDomain();

  /**
   * Obtain the defined redirections for this request, these should be
   * obtained during configuration and then added to the request and evaluated
   * on final request creation. This allows user space elements such as filters
   * not to need any specific logic. Making this more generic.
   *
   * @return an array of redirection classes.
   */
  Redirection[] getRedirectors();
}
