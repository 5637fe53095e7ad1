/*
 * Reads HTTP Basic credentials from the Authorization header of the wrapped Request, and can
 * answer with a 401 challenge. The header is parsed at most once, on the first call to isValid,
 * getUsername or getPassword. The result is cached in the valid, username and password fields.
 */
package net.fenvolor.web.request;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

/**
 * Class to manage basic http authorisation requests.
 *
 */
public class BasicAuthorisation {

  private static final String AUTHORISATION = "Authorization";
  private static final String BASIC_AUTHENTICATION = "WWW-Authenticate";

  private Request request;

  /**
   * Cleared after the first parse, so later getters reuse the cached result instead of reading the
   * header again.
   */
  private boolean parse = true;
  private boolean valid;
  private String username;
  private String password;

  private BasicAuthorisation() {
    valid = true;
    username = null;
    password = null;
  }

  public static BasicAuthorisation fromRequest(Request request) {
    BasicAuthorisation auth = new BasicAuthorisation();
    auth.request = request;
    return auth;
  }

  public boolean isValid() throws IOException {
    if (parse) {
      parseData();
    }
    return valid;
  }

  private void parseData() {

    String header = request.getRequest().getHeader(AUTHORISATION);
    if (null == header) {
      valid = false;
    } else if (header.isEmpty()) {
      valid = false;
    } else if (!header.startsWith("Basic ")) {
      valid = false;
    }
    String credentials = "";
    int firstIndex = -1;
    if (valid) {
      // Skips the six-character "Basic " prefix before Base64 decoding.
      String passwordData = header.substring(6);
      byte[] data = Base64.decodeBase64(passwordData);
      credentials = new String(data);
      // Splits at the first colon only, so "user:a:b" gives username "user" and password "a:b". A
      // missing colon marks the header invalid and leaves both null.
      firstIndex = credentials.indexOf(':');
      if (-1 == firstIndex) {
        valid = false;
      }
    }

    if (valid) {
      username = credentials.substring(0, firstIndex);
      password = credentials.substring(firstIndex + 1);
    }

    parse = false;

  }

  public String getUsername() throws IOException {
    if (parse) {
      parseData();
    }
    return username;
  }

  public String getPassword() throws IOException {
    if (parse) {
      parseData();
    }
    return password;
  }

  /**
   * Sets status 401 and a challenge whose realm is the server name, then flushes the buffer so the
   * response is committed.
   */
  public void requestAuthorisation() throws IOException {

    // request authentication
    this.request.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    this.request.getResponse().setHeader(BASIC_AUTHENTICATION,
        "Basic realm=\"" + this.request.getRequest().getServerName() + "\"");
    this.request.getResponse().flushBuffer();
  }


}
