/*
 * Checks the /static/ file servlet from the outside, using files written into the shared temporary
 * folder. It covers content types by extension, the Expires header and gzip for text profiles
 * only. It also covers conditional GETs, 404, the /relative/ base path and the logging filter. The
 * /failing/ case sets the shared config to a CountingConfig, so it can check that the request is
 * closed when rendering throws.
 */
package net.fenvolor.web.request;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.junit.Test;

public class StaticFileServletTest extends HostTest {

  /**
   * Writes below the folder that /static/ serves; a name like "site/about.json" needs that folder
   * to exist already.
   */
  private static File file(String name, byte[] content) throws IOException {
    File file = new File(folder.getRoot(), name);
    Files.write(file.toPath(), content);
    return file;
  }

  @Test
  public void servesAFileWithItsProfileAndDates() throws Exception {
    byte[] css = "body { color: red; }".getBytes(UTF_8);
    file("style.css", css);

    HttpResponse<byte[]> response = get("/static/style.css");
    assertEquals(200, response.statusCode());
    assertArrayEquals(css, response.body());
    assertEquals("text/css", header(response, "Content-Type"));
    assertNotNull(header(response, "Last-Modified"));
    ZonedDateTime expires = ZonedDateTime.parse(header(response, "Expires"),
        DateTimeFormatter.RFC_1123_DATE_TIME);
    // The example's cache timeout is one hour; checking for more than 59 minutes leaves slack for
    // the time the request takes.
    assertTrue(expires.isAfter(ZonedDateTime.now().plusMinutes(59)));
  }

  @Test
  public void gzipsOnlyCompressibleProfiles() throws Exception {
    byte[] html = "<p>Hello, hello, hello</p>".getBytes(UTF_8);
    // Named .png, so the servlet picks the PNG profile, which the test expects to be sent
    // uncompressed.
    byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
    file("page.html", html);
    file("image.png", png);

    HttpResponse<byte[]> response = get("/static/page.html", "Accept-Encoding", "gzip");
    assertEquals("gzip", header(response, "Content-Encoding"));
    assertArrayEquals(html, gunzip(response.body()));

    response = get("/static/image.png", "Accept-Encoding", "gzip");
    assertEquals("image/png", header(response, "Content-Type"));
    assertNull(header(response, "Content-Encoding"));
    assertArrayEquals(png, response.body());
  }

  @Test
  public void answersNotModifiedToItsOwnLastModified() throws Exception {
    File script = file("app.js", "run();".getBytes(UTF_8));
    // The fraction of a second is dropped in the header, since HTTP dates carry whole seconds.
    Files.setLastModifiedTime(script.toPath(),
        FileTime.from(Instant.parse("2026-12-10T23:09:37.119Z")));

    DateTimeZone zone = DateTimeZone.getDefault();
    Locale locale = Locale.getDefault();
    String lastModified;
    try {
      // A default zone other than UTC and the German locale check that the header is still in GMT
      // with English names. The finally block restores both defaults so other tests keep theirs.
      DateTimeZone.setDefault(DateTimeZone.forID("Asia/Tokyo"));
      Locale.setDefault(Locale.GERMANY);
      lastModified = header(get("/static/app.js"), "Last-Modified");
    } finally {
      DateTimeZone.setDefault(zone);
      Locale.setDefault(locale);
    }
    assertEquals("Thu, 10 Dec 2026 23:09:37 GMT", lastModified);
    // Sending back the header's own value gives 304; a time one second earlier gives 200, since
    // the file is newer.
    assertEquals(304, get("/static/app.js", "If-Modified-Since", lastModified).statusCode());
    assertEquals(200, get("/static/app.js", "If-Modified-Since",
        "Thu, 10 Dec 2026 23:09:36 GMT").statusCode());
  }

  @Test
  public void missingFileIsNotFound() throws Exception {
    assertEquals(404, get("/static/missing.html").statusCode());
  }

  @Test
  public void requestIsClosedWhenRenderingFails() throws Exception {
    file("big.html", "<p>big</p>".getBytes(UTF_8));
    RequestTest.CountingConfig counting = new RequestTest.CountingConfig();
    // The FailingFileServlet returns this shared config, so its close count is visible here.
    config = counting;

    // The client may see the connection fail, so an IOException is tolerated; only the close count
    // is checked.
    try {
      get("/failing/big.html");
    } catch (IOException e) {
      // Closing the request commits the response before the failure cuts it off.
    }
    // Closed once even though renderFile threw.
    assertEquals(1, counting.closes);
  }

  @Test
  public void relativeBasePathIsResolvedThroughTheContext() throws Exception {
    // "site" was created at class start, so the file can be written into it.
    file("site/about.json", "{}".getBytes(UTF_8));

    HttpResponse<byte[]> response = get("/relative/about.json");
    assertEquals(200, response.statusCode());
    assertEquals("{}", text(response));
  }

  @Test
  public void loggingFilterPassesTheRequestOnAndLogsIt() throws Exception {
    file("logged.html", "<p>logged</p>".getBytes(UTF_8));

    HttpResponse<byte[]> response = get("/static/logged.html?x=1");
    assertEquals("<p>logged</p>", text(response));
    // The root context's path is empty, hence the double space.
    String line = "Servlet-Path /static Context-Path  Path-Info /logged.html Query-String x=1";
    String log = "";
    // The log line may reach the file after the response arrives, so the test rereads the file up
    // to 50 times, 100 ms apart, about five seconds in all.
    for (int i = 0; i < 50 && !log.contains(line); i++) {
      Thread.sleep(100);
      log = new String(Files.readAllBytes(
          Paths.get(System.getProperty("org.slf4j.simpleLogger.logFile"))), UTF_8);
    }
    assertTrue(log, log.contains("HTTP GET Remote-Address 127.0.0.1"));
    assertTrue(log, log.contains(line));

    // A failing job behind the filter must still end as a 500, so the filter passes the exception
    // on.
    config = new RequestTest.CountingConfig();
    job = page -> {
      throw new IOException("The job failed");
    };
    assertEquals(500, get("/request").statusCode());
  }
}
