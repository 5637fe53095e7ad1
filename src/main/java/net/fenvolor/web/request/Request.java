package net.fenvolor.web.request;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenvolor.protostore.CrudException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to a servlet request in an easy to use manner. This should
 * be the primary way in which resources access information passed by a
 * user agent and means to respond with a return. All requests should open and
 * close to ensure that any backing data stores get closed down.
 *
 */
public class Request {

  /**
   * Cookie name parsed from the Cookie header in setRequest and written by setSession and
   * clearSession.
   */
  private static final String SESSION_ID = "SID";
  private static final String SET_SESSION = "Set-Cookie";
  private static final String COOKIE = "Cookie";
  private static final String ACCEPT_ENCODING = "Accept-Encoding";
  private static final String CONTENT_ENCODING = "Content-Encoding";
  private static final String GZIP = "gzip";

  private HttpServletRequest request;
  private HttpServletResponse response;
  private RequestProfile profile = RequestProfile.HTML;
  private RequestConfig config;
  private ServletContext context;
  private Store store;
  private Logger log = LoggerFactory.getLogger(getClass());
  /**
   * Once set, checkRedirect runs no further redirections. Callers must test cantContinue() and
   * stop.
   */
  private boolean cantContinue = false;
  private String sessionId;
  private PrintWriter writer;
  private OutputStream outputStream;
  private Redirection[] redirections = null;
  private BasicAuthorisation authorisation = null;

  protected Request() {
  }

  /**
   * Main access point for all requests against the site. Ensures that all references
   * to site primitives go thru the request factory.
   * @param config the expected configuration
   * @return a new request instance ready to use
   */
  public static Request newPageRequest(RequestConfig config) {
    // Redirections come from the config but only run once request, response and context have all
    // been set.
    return new Request()
        .setConfig(config)
        .setProfile(RequestProfile.HTML)
        .setRedirections(config.getRedirectors());
  }

  private Request setConfig(RequestConfig config) {
    this.config = config;
    return this;
  }

  /**
   * Set the redirections which are checked once the request, response and
   * context are all set.
   *
   * @param redirections the redirections to evaluate against this request.
   * @return the current instance
   */
  public Request setRedirections(Redirection[] redirections) {
    this.redirections = redirections;
    return this;
  }

  /**
   * Set the appropriate profile to use when responding. This will then alter what
   * compression options and content type settings are set within the response.
   * @param profile the profile to use
   * @return the current instance
   */
  public Request setProfile(RequestProfile profile) {
    if (null != profile) {
      this.profile = profile;
    } else {
      this.profile = RequestProfile.HTML;
    }
    return this;
  }

  /**
   * Set the current http request. Checks the redirections and reads the
   * session id from the request cookies.
   *
   * @param request the current request
   * @return the current instance
   */
  public Request setRequest(HttpServletRequest request) {
    this.request = request;
    // Redirections run before the cookie is parsed, so if setRequest is the last setter they see
    // no session id yet.
    checkRedirect();
    String sessionData = request.getHeader(COOKIE);
    if (null != sessionData && !sessionData.isEmpty()) {
      log.debug("Found session data. Attempting to parse");
      // Cookie pairs are separated by ";". As separate lines they can be read by Properties, so
      // "SID=abc; theme=dark" gives SID "abc". If SID appears twice, the later value wins.
      sessionData = sessionData.replaceAll(";", "\n");
      Properties properties = new Properties();
      try {
        properties.load(new StringReader(sessionData));
      } catch (IOException e) {
        log.error("Error reading sessionId data with properties reader", e);
      }
      // Stays null when the header is missing, empty or has no SID entry.
      sessionId = properties.getProperty(SESSION_ID);
      log.debug("Session Value Is {}", sessionId);
    }
    return this;
  }

  private void checkRedirect() {
    if (null == redirections) {
      return;
    }
    if (null == request) {
      return;
    }
    if (null == response) {
      return;
    }
    if (null == context) {
      return;
    }

    // Redirections run in array order, and one that sets cantContinue stops the rest.
    for (Redirection redirect : redirections) {
      if (cantContinue) {
        break;
      }
      redirect.checkAndRedirect(this);
    }
  }

  public Request setResponse(HttpServletResponse response) {
    this.response = response;
    checkRedirect();
    return this;
  }

  /**
   * Assume that the current request requires a valid session cookie and
   * ensure that we can access it fror the path specified.
   *
   * @return the current instance.
   */
  public Request withSession() throws IOException {
    // Sets 403 and stops the request without writing a body.
    if (null == sessionId || sessionId.isEmpty()) {
      setStatus(HttpServletResponse.SC_FORBIDDEN);
      cantContinue = true;
    }
    return this;
  }

  public Request withBasicAuth() throws IOException {
    authorisation = BasicAuthorisation.fromRequest(this);
    // Missing or malformed credentials trigger a 401 challenge and mark the request as unable to
    // continue.
    if (!authorisation.isValid()) {
      authorisation.requestAuthorisation();
      cantContinue = true;
    }
    return this;
  }

  public BasicAuthorisation getAuthorisation() {
    return authorisation;
  }

  public Request setContext(ServletContext servletContext) {
    this.context = servletContext;
    checkRedirect();
    return this;
  }

  public ServletContext getContext() {
    return context;
  }

  /**
   * Check whether this request can continue. If true then the caller must
   * stop processing.
   */
  public boolean cantContinue() {
    return cantContinue;
  }

  public Request setCantContinue(boolean cantContinue) {
    this.cantContinue = cantContinue;
    return this;
  }

  /**
   * Obtain the relevant writer for writing data out to the client.
   *
   * @return a print writer for the current response
   * @throws IOException if issues occur
   */
  public PrintWriter getWriter() throws IOException {
    // Created once and cached. Gzip is used only when Accept-Encoding mentions gzip and the
    // profile allows compression. Content type and headers must be set before the response is
    // committed. Use either this or getOutputStream for one response: the servlet API rejects
    // mixing a response's writer and stream.
    if (null == this.writer) {
      String accept = request.getHeader(ACCEPT_ENCODING);
      boolean gzip = (null != accept && accept.toLowerCase().contains(GZIP)
          && profile.compress());
      response.setContentType(profile.getContentType());
      response.setCharacterEncoding("utf-8");
      if (gzip) {
        response.setHeader(CONTENT_ENCODING, GZIP);
        // The gzip trailer is written only when the writer is closed, so the compressed body is
        // incomplete until close() runs.
        writer = new PrintWriter(new OutputStreamWriter(
            new GZIPOutputStream(response.getOutputStream()), StandardCharsets.UTF_8), true);
      } else {
        writer = response.getWriter();
      }
    }
    return writer;
  }

  /**
   * Get the output stream.
   *
   * @return an output stream to write to
   * @throws IOException if an exception occurs
   */
  public OutputStream getOutputStream() throws IOException {
    if (null == this.outputStream) {
      response.setContentType(profile.getContentType());
      String accept = request.getHeader(ACCEPT_ENCODING);
      boolean gzip = (null != accept && accept.toLowerCase().contains(GZIP)
          && profile.compress());
      if (gzip) {
        response.setHeader(CONTENT_ENCODING, GZIP);
        outputStream = new GZIPOutputStream(response.getOutputStream());
      } else {
        // Buffered output is only guaranteed to reach the client after flush, which close()
        // performs.
        outputStream = new BufferedOutputStream(response.getOutputStream());
      }
    }
    return outputStream;
  }

  /**
   * Send a http status code back to the user.
   *
   * @param statusCode the http code to send back. Defined in HttpServletResponse
   * @return the current instance
   */
  public Request sendStatus(int statusCode) throws IOException {
    // sendError commits the response. Unlike sendRedirect, this neither sets cantContinue nor
    // closes the config.
    response.setStatus(statusCode);
    response.sendError(statusCode);
    response.flushBuffer();
    if (null != store) {
      store.close();
    }
    return this;
  }

  /**
   * Send a 302 redirect to the target and close the request.
   *
   * @param target the new target to redirect to.
   * @return the current instance
   * @throws IOException if thrown there is some issue with the response
   */
  public Request sendRedirect(String target) throws IOException {
    // Marks the request as finished and closes it, so nothing more should be written afterwards.
    response.setStatus(HttpServletResponse.SC_FOUND);
    response.setHeader("Location", target);
    response.flushBuffer();
    cantContinue = true;
    this.close();
    return this;
  }

  /**
   * Called when this request has permanently moved to the address defined by target.
   * @param target the new permanent location.
   * @return the current instance.
   * @throws IOException if an exception occurs within the response.
   */
  public Request sendMoved(String target) throws IOException {
    response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
    response.setHeader("Location", target);
    response.flushBuffer();
    cantContinue = true;
    this.close();
    return this;
  }

  /**
   * Sets the status. see the defined HttpServletResponse defintions for sensible
   * code values to pass in.
   *
   * @param overrideStatusCode the code to set into the status
   * @return the current instance.
   */
  public Request setStatus(int overrideStatusCode) {
    response.setStatus(overrideStatusCode);
    return this;
  }

  /**
   * Get a datastore to read from within the request.
   *
   * @param <T> the store type expected by the caller
   * @return the store for this request
   * @throws CrudException if an general error occurs
   */
  public <T extends Store> T getStore() throws CrudException {
    // Fetched lazily once per request and closed by close() or sendStatus. The cast is unchecked,
    // so asking for the wrong Store subtype fails with ClassCastException at the caller.
    if (null == store) {
      store = config.getStore();
    }
    return (T) store;
  }

  /**
   * Get unix timestamp of current time.
   *
   * @return the time
   */
  public static long now() {
    // Milliseconds since the Unix epoch, taken in UTC.
    return DateTime.now(DateTimeZone.UTC).getMillis();
  }

  /**
   * Create a password hash.
   *
   * @param password the incoming password to hashify
   * @return the hashed password
   */
  public String passwordHash(String password) {
    // Null passes straight through without reaching the config.
    if (null == password) {
      return null;
    }
    return config.passwordHash(password);
  }

  /**
   * Set a new session id in the current session.
   *
   * @param sessionId the new session id
   * @return the current instance
   */
  public Request setSession(String sessionId) {
    // Path=/ makes the cookie apply to every path on the site.
    response.setHeader(SET_SESSION, SESSION_ID + "=" + sessionId + "; Path=/");
    this.sessionId = sessionId;
    return this;
  }

  /**
   * Remove the session id from this request.
   *
   * @return the current instance
   */
  public Request clearSession() {
    // An expiry date in the past tells the browser to discard the cookie.
    response.setHeader(SET_SESSION, SESSION_ID + "=deleted; Path=/;"
        + "Expires=Thu, 01-Jan-1970 00:00:01 GMT;");
    sessionId = null;
    return this;
  }

  /**
   * Ensure that the current request gets flushed and then closes. This
   * forces all inner items to be cleaned up and closed.
   *
   * @return the current instance
   */
  public Request close() {
    // Store and config are released first. Closing the writer or stream afterwards also finishes
    // any gzip output. IO errors here are logged and not rethrown.
    if (null != this.store) {
      store.close();
    }
    if (null != this.config) {
      config.close();
    }

    // and now flush and close everything.
    try {
      this.response.flushBuffer();
      if (null != writer) {
        writer.flush();
        writer.close();
      }
      if (null != this.outputStream) {
        this.outputStream.flush();
        this.outputStream.close();
      }
    } catch (IOException e) {
      log.error("IO Error flushing response on close");
    }

    return this;
  }

  /**
   * Get the path located within the contextual path. This allows for resources to
   * have virtual paths under them which can then be used for path based routing
   * whist still allowing the server to react.
   *
   * @return the partial path. or null if there isn't one.
   */
  public String getPathAsId() {
    // "/abc " becomes "abc", while "/" and "" become null. Trimming happens only when the path
    // starts with "/".
    String pathInfo = request.getPathInfo();
    if (null != pathInfo) {
      if (pathInfo.startsWith("/")) {
        pathInfo = pathInfo.substring(1).trim();
      }
      if (pathInfo.isEmpty()) {
        pathInfo = null;
      }
    }
    return pathInfo;
  }

  public String getSessionId() {
    return sessionId;
  }

  /**
   * Access the inner request for when something needs to do a direct get on
   * the object.
   *
   * @return the inner request object.
   */
  public HttpServletRequest getRequest() {
    return request;
  }

  public HttpServletResponse getResponse() {
    return response;
  }

  /**
   * Determine whether there is a session id set or not.
   *
   * @return true if a session id was set
   */
  public boolean hasSessionId() {
    return null != sessionId;
  }

  public String getParameter(String name) {
    return request.getParameter(name);
  }

  /**
   * Null when the parameter is missing or not an integer: "12" gives 12, "1.5" gives null.
   */
  public Integer getIntegerParameter(String name) {
    Integer result = null;
    String value = this.getParameter(name);
    if (null != value) {
      try {
        result = Integer.parseInt(value);
      } catch (NumberFormatException e) {
        log.info("Error parsing integer value from parameter: " + value);
      }
    }
    return result;
  }

  /**
   * Null when the parameter is missing or unparsable: "1e3" gives 1000.0, "abc" gives null.
   */
  public Double getDoubleParameter(String name) {
    Double result = null;
    String value = this.getParameter(name);
    if (null != value) {
      try {
        result = Double.parseDouble(value);
      } catch (NumberFormatException e) {
        log.info("Error parsing double value from parameter: " + value);
      }
    }
    return result;
  }

  public Reader getReader() throws IOException {
    return request.getReader();
  }

  public InputStream getInputStream() throws IOException {
    return request.getInputStream();
  }
}
