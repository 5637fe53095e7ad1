/*
 * Servlet filter that times each pass through the rest of the filter chain and logs one line per
 * request. For HTTP requests the line holds the method, remote address, user agent, servlet and
 * context paths, path info, query string and elapsed milliseconds; other requests get a shorter
 * line. Failures from the chain are logged and rethrown, so no timing line is written for a failed
 * request.
 */
package net.fenvolor.web.request;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter to log requests.
 * <br>
 *
 */
public class LoggingFilter implements Filter {

  /**
   * Named after the runtime class, so a subclass logs under its own name.
   */
  private Logger log;

  public LoggingFilter() {
    log = LoggerFactory.getLogger(getClass());
  }

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    log.info("Logging Filter Initialised");
  }

  /**
   * Process requests.
   *
   * @param servletRequest the input request to process
   * @param servletResponse the response
   * @param filterChain the filter chain
   * @throws IOException
   * @throws ServletException
   */
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                       FilterChain filterChain) throws IOException, ServletException {

    // Stays null for non-HTTP requests, which selects the shorter log format below.
    HttpServletRequest request = null;
    if (servletRequest instanceof HttpServletRequest) {
      request = (HttpServletRequest) servletRequest;
    }

    // Start timing the output
    long start = System.currentTimeMillis();

    try {
      filterChain.doFilter(servletRequest, servletResponse);
    } catch (IOException e) {
      log.error("IOExcption processing filter chain: ", e);
      throw e;
    } catch (ServletException e) {
      log.error("ServletException processing filter chain", e);
      // stop anything further happening.
      throw e;
    } catch (RuntimeException e) {
      log.error("Runtime exception processing filter chain", e);
      throw new ServletException(e);
    } catch (Throwable t) {
      // Errors and any other Throwable are also caught, so the container receives them wrapped in
      // a ServletException.
      log.error("THROWABLE ERROR", t);
      throw new ServletException("Uncaught exception.", t);
    }

    // Reached only when the chain completed normally. The time is wall-clock milliseconds: start
    // 1000 and end 1045 logs Time 45.
    long end = System.currentTimeMillis();

    if (null != request) {
      log.info(String.format("HTTP %s Remote-Address %s User-Agent %s Servlet-Path %s "
              + "Context-Path %s Path-Info %s Query-String %s Time %d",
              request.getMethod(),
              request.getRemoteAddr(), request.getHeader("User-Agent"),
              request.getServletPath(), request.getContextPath(), request.getPathInfo(),
              request.getQueryString(), end - start));
    } else {
      log.info("REQUEST " + servletRequest.getRemoteAddr()
          + " " + servletRequest.getProtocol()
          + " " + servletRequest.getLocalName()
          + " served in ms: " + (end - start));
    }

  }


  @Override
  public void destroy() {
    log.info("Logging Filter Destroyed");
  }
}
