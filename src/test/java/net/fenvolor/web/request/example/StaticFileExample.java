package net.fenvolor.web.request.example;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;

import net.fenvolor.protostore.CrudException;
import net.fenvolor.web.request.LoggingFilter;
import net.fenvolor.web.request.Redirection;
import net.fenvolor.web.request.RequestConfig;
import net.fenvolor.web.request.RequestProfile;
import net.fenvolor.web.request.Store;
import net.fenvolor.web.request.handler.StaticFileServlet;

import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Serves a folder under /static/ from embedded Jetty and logs each request.
 * Usage: StaticFileExample folder port
 */
public class StaticFileExample {

  public static void main(String[] args) throws Exception {
    // Takes the folder, made absolute, then the port; missing arguments throw.
    Server server = newServer(new File(args[0]).getAbsolutePath(), Integer.parseInt(args[1]));
    server.start();
    server.join();
  }

  /**
   * Build, but do not start, a server on the loopback address.
   *
   * @param basePath the folder to serve under /static/
   * @param port the port to listen on, 0 for any free one
   * @return the server, whose handler is its servlet context
   */
  public static Server newServer(String basePath, int port) {
    // Binds the loopback address only.
    Server server = new Server(new InetSocketAddress("localhost", port));
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(new FileServlet(basePath)), "/static/*");
    // Only REQUEST dispatches are logged, so forwards and includes are not logged again.
    context.addFilter(new FilterHolder(new LoggingFilter()), "/*",
        EnumSet.of(DispatcherType.REQUEST));
    server.setHandler(context);
    return server;
  }

  /**
   * Serves the files below a base path, picking the profile from the extension.
   */
  public static class FileServlet extends StaticFileServlet {

    private final String basePath;

    public FileServlet(String basePath) {
      this.basePath = basePath;
    }

    @Override
    public String getBasePath() {
      return basePath;
    }

    @Override
    public RequestConfig getRequestConfig(HttpServletRequest request) {
      // A new config for every request.
      return new ExampleConfig();
    }

    @Override
    public long getCacheTimeout() {
      // 60 × 60 × 1000 = 3,600,000 ms, one hour; the L keeps the product long.
      return 60 * 60 * 1000L;
    }

    @Override
    public RequestProfile getProfile(File file) {
      String name = file.getName();
      // Without a dot lastIndexOf gives -1 and the whole name becomes the extension, so "README"
      // is served as HTML, as is a name ending in a dot.
      String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
      switch (extension) {
        case "css":
          return RequestProfile.CSS;
        case "js":
          return RequestProfile.JAVASCRIPT;
        case "json":
          return RequestProfile.JSON;
        case "xml":
          return RequestProfile.XML;
        case "png":
          return RequestProfile.PNG;
        case "jpg":
          return RequestProfile.JPG;
        // Any unrecognised extension is served as HTML.
        default:
          return RequestProfile.HTML;
      }
    }
  }

  /**
   * The example's configuration: no store and no redirections.
   */
  static class ExampleConfig implements RequestConfig {

    @Override
    public Store getStore() throws CrudException {
      // Every store request fails, so pages needing a store cannot run here.
      throw new CrudException("The example has no store");
    }

    @Override
    public void close() {
    }

    @Override
    public String passwordHash(String password) {
      // Gives 64 lowercase hexadecimal characters.
      return DigestUtils.sha256Hex(password);
    }

    @Override
    public String getDomain() {
      return "localhost";
    }

    @Override
    public Redirection[] getRedirectors() {
      return new Redirection[0];
    }
  }
}
