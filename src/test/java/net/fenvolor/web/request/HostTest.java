/*
 * Starts one embedded Jetty server per test class and gives subclasses a small HTTP client to call
 * it. The class setup takes the example's server, points its context's resource base at a
 * temporary folder, adds three servlets and starts it. It then records the bound port, so that get
 * can build absolute URLs. The static config and job fields are state shared with Jetty's threads.
 * A test assigns them before it sends a request, and the servlets on /request/ and /failing/ read
 * them while they handle it.
 */
package net.fenvolor.web.request;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenvolor.web.request.example.StaticFileExample;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the example's server on a free loopback port over a temporary folder, with a
 * second file servlet on the relative base path "site" under /relative/, and a servlet
 * on /request/ that builds a Request as a caller's servlet does and hands it to a job.
 * On /failing/ a file servlet with the tests' config loses its client while rendering.
 */
public abstract class HostTest {

  /** What the servlet on /request/ does with its Request. */
  interface Job {
    void run(Request page) throws Exception;
  }

  /**
   * JUnit creates the folder before startServer runs, so its root already exists when it is handed
   * to the server as the base path.
   */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  /**
   * Volatile because the test thread writes these fields and Jetty's worker threads read them
   * during a request.
   */
  static volatile RequestConfig config;
  static volatile Job job;

  /**
   * Pinned to HTTP/1.1 so the client does not try an HTTP/2 upgrade on the plain http connection.
   */
  private static final HttpClient client = HttpClient.newBuilder()
      .version(HttpClient.Version.HTTP_1_1).build();
  private static Server server;
  private static String address;

  @BeforeClass
  public static void startServer() throws Exception {
    // The /relative/ servlet serves from this folder, and tests write files into it.
    folder.newFolder("site");
    // Port 0 lets the system pick a free port; the real one can only be read after start.
    server = StaticFileExample.newServer(folder.getRoot().getPath(), 0);
    // The cast holds because newServer sets the servlet context as the server's handler.
    ServletContextHandler context = (ServletContextHandler) server.getHandler();
    // The /relative/ servlet has the relative base path "site", and
    // relativeBasePathIsResolvedThroughTheContext expects it to be found under this resource base.
    context.setResourceBase(folder.getRoot().getPath());
    context.addServlet(new ServletHolder(new StaticFileExample.FileServlet("site")), "/relative/*");
    // Registered by class, so Jetty makes the instance; it reads config and job anew on each
    // request.
    context.addServlet(JobServlet.class, "/request/*");
    context.addServlet(new ServletHolder(new FailingFileServlet()), "/failing/*");
    server.start();
    // Read only after start, since with port 0 the port is bound only then.
    address = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.stop();
  }

  /**
   * headers alternate names and values, e.g. get("/request", "Cookie", "SID=xyz"). The guard is
   * needed because the builder's headers method rejects an empty array.
   */
  static HttpResponse<byte[]> get(String path, String... headers) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(address + path));
    if (0 < headers.length) {
      request.headers(headers);
    }
    return client.send(request.build(), BodyHandlers.ofByteArray());
  }

  /**
   * Returns null when the header is absent, so tests can assertNull on it.
   */
  static String header(HttpResponse<?> response, String name) {
    return response.headers().firstValue(name).orElse(null);
  }

  static String text(HttpResponse<byte[]> response) {
    return new String(response.body(), UTF_8);
  }

  static byte[] gunzip(byte[] data) throws IOException {
    return new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
  }

  public static class JobServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException {
      // Builds the Request in the fluent order a caller's servlet would use, with whatever config
      // the test set last.
      Request page = Request.newPageRequest(config).setContext(getServletContext())
          .setRequest(request).setResponse(response);
      try {
        job.run(page);
      } catch (Exception e) {
        // Wrapping lets the container answer with an error status; the logging test expects 500
        // when a job throws.
        throw new ServletException(e);
      }
    }
  }

  /**
   * Serves the temporary folder with the tests' config but fails every render, so a test can check
   * what happens to the request after rendering throws.
   */
  static class FailingFileServlet extends StaticFileExample.FileServlet {

    FailingFileServlet() {
      super(folder.getRoot().getPath());
    }

    @Override
    public RequestConfig getRequestConfig(HttpServletRequest request) {
      return config;
    }

    @Override
    protected void renderFile(File file, Request request) throws IOException {
      // Acts as a client that drops the connection mid-response.
      throw new IOException("Connection reset by peer");
    }
  }
}
