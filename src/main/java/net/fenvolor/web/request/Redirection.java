package net.fenvolor.web.request;

/**
 * Redirections control the logic of where any incoming request needs to be redirected to
 * in order to wind up at it's final desination. They can also be used to correct
 * any errors which might have happened from the server side.
 *
 */
public interface Redirection {

  /**
   * Perform whatever validation and redirection is required.
   *
   * @param request the input request
   */
  void checkAndRedirect(Request request);
}
