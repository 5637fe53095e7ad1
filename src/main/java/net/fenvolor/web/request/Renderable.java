package net.fenvolor.web.request;

import java.io.IOException;

/**
 * Interface for all objects which need to write output to a client. The
 * method takes the incoming request and is expected to use it to direct
 * what and where calls get made.
 *
 */
public interface Renderable {

  /**
   * Render the data for a request.
   *
   * @param request the request input
   * @throws IOException pass up any IO errors
   */
  void render(Request request) throws IOException;
}
