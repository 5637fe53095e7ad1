package net.fenvolor.web.request.handler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenvolor.web.request.Request;
import net.fenvolor.web.request.RequestConfig;
import net.fenvolor.web.request.RequestProfile;
import net.fenvolor.web.request.ResourceNotFoundException;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a base class for all servlets looking to render static assets from disk. It follows the
 * standard request and profile approach that provides functionality for common tasks and
 * a clean way to extend the basic features overriding only variable configuration needs.
 */
public abstract class StaticFileServlet extends HttpServlet {
  private static final String MODIFIED_SINCE = "If-Modified-Since";
  private static final String LAST_MODIFIED = "Last-Modified";
  private static final String EXPIRES_TIME = "Expires";
  // RFC 1123 style HTTP date format.
  static final DateTimeFormatter timeFormat = new DateTimeFormatterBuilder()
      .appendDayOfWeekShortText()
      .appendLiteral(", ").appendDayOfMonth(2)
      .appendLiteral(' ').appendMonthOfYearShortText()
      .appendLiteral(' ').appendYear(4, 4)
      .appendLiteral(' ').appendHourOfDay(2)
      .appendLiteral(':').appendMinuteOfHour(2)
      .appendLiteral(':').appendSecondOfMinute(2)
      .appendLiteral(" GMT").toFormatter().withZoneUTC().withLocale(Locale.US);

  private Logger log = LoggerFactory.getLogger(getClass());

  /**
   * Get the base path to look for all static assets.
   * @return The base file system location that the files live within.
   */
  public abstract String getBasePath();

  /**
   * Get the request configuration that will be used for this request.
   * @param request The current request to be processed.
   * @return A RequestConfig that provides properties for page wide functionality
   */
  public abstract RequestConfig getRequestConfig(HttpServletRequest request);

  /**
   * How long should the browser cache this file.
   * @return The amount of time in milliseconds to cache.
   */
  public abstract long getCacheTimeout();

  /**
   * Get a profile for the provided file.
   * @param file A static file on disk to render.
   * @return A configured profile.
   */
  public abstract RequestProfile getProfile(File file);

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException,
      ServletException {
    ServletContext context = getServletContext();
    Request page = Request.newPageRequest(getRequestConfig(request))
        .setContext(context).setRequest(request)
        .setResponse(response);

    try {
      String path = request.getPathInfo();

      // getPathInfo is null when nothing follows the servlet mapping, and that answers 404.
      if (null == path) {
        throw new ResourceNotFoundException("Null image path invalid");
      }

      // Refuse parent directory segments so requests cannot escape the base path.
      for (String segment : path.split("[/\\\\]")) {
        if ("..".equals(segment)) {
          throw new ResourceNotFoundException("Invalid path: " + path);
        }
      }

      String filename;
      // A base path starting with "/" is used as a file system path as-is. Any other base path is
      // resolved under the web application root.
      if (getBasePath().startsWith("/")) {
        filename = getBasePath() + path;
        log.debug("File path picked based on static base path: {}", filename);
      } else {
        filename = context.getRealPath(getBasePath() + path);
        log.debug("File path picked based on relative base path: {}", filename);
      }
      File file = new File(filename);


      // Directories and unreadable files also answer 404.
      if (!file.isFile() || !file.canRead()) {
        throw new ResourceNotFoundException("File not found: " + filename);
      }

      // Handle a modified since value.
      String httpDate = request.getHeader(MODIFIED_SINCE);
      if (null != httpDate) {
        try {
          DateTime since = timeFormat.parseDateTime(httpDate);
          // HTTP dates carry whole seconds only, so milliseconds are dropped before comparing,
          // e.g. 1700000000123 becomes 1700000000000. Without this, a header echoing our own
          // Last-Modified would look older and never get a 304.
          long lastModified = file.lastModified() / 1000 * 1000;
          // A modification time later than Request.now() is capped at it, so a future-dated file
          // can still be answered with 304.
          if (lastModified > Request.now()) {
            lastModified = Request.now();
          }
          // A client copy dated at or after the file time is current, so the method returns with
          // no headers or body. The finally block still closes the page.
          if (since.isEqual(lastModified) || since.isAfter(lastModified)) {
            page.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
          }
        } catch (IllegalArgumentException e) {
          log.info("Invalid modified since header. Ignoring");
        }
      }

      response.setHeader(LAST_MODIFIED, timeFormat.print(file.lastModified()));
      // A timeout of zero or less sends no Expires header.
      if (0 < getCacheTimeout()) {
        response.setHeader(EXPIRES_TIME, timeFormat.print(Request.now() + getCacheTimeout()));
      }

      renderFile(file, page);

    } catch (ResourceNotFoundException e) {
      log.info("File not found {}", e.getMessage());
      page.sendStatus(HttpServletResponse.SC_NOT_FOUND);
    } finally {
      page.close();
    }
  }

  /**
   * Render a file to the output stream
   * @param file The file that should be rendered
   * @param request The current page request
   * @throws IOException If the file cannot be read or the output cannot be written
   */
  protected void renderFile(File file, Request request) throws IOException {

    // Create a profile for use with the render.
    RequestProfile profile = getProfile(file);
    request.setProfile(profile);

    OutputStream out = request.getOutputStream();

    InputStream in = new BufferedInputStream(new FileInputStream(file));
    try {
      int data;

      while (-1 != (data = in.read())) {
        out.write(data);
      }

      out.flush();
    } finally {
      // The file is closed even if writing fails. The output stream is left to page.close.
      in.close();
    }
  }
}
