package net.fenvolor.web.request;

import java.io.IOException;

/**
 * A parser is a class that takes at minimum raw request data and turns it
 * into a more useful form for containment and processing.
 */
public interface Parseable {

  /**
   * Parse method to convert from the request to another state.
   *
   * @param request the input request
   * @throws IOException
   */
  public void parse(Request request) throws IOException;

}
