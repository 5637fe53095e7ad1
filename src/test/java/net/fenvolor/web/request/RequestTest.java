/*
 * Drives Request through the /request/ servlet. Each test installs a job, sends real HTTP requests
 * and checks status, headers and body. Before each test a new CountingConfig becomes the shared
 * config. It counts store lookups and closes, hashes passwords by prefixing "hash:", and returns
 * any redirections a test sets. The jobs check cantContinue before they write, and they always
 * call close. So a 401, 403 or 301 answer must come with an empty body.
 */
package net.fenvolor.web.request;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.http.HttpResponse;
import java.util.Base64;

import com.google.protobuf.Message;

import net.fenvolor.protostore.CrudException;
import net.fenvolor.protostore.CrudStore;

import org.junit.Before;
import org.junit.Test;

public class RequestTest extends HostTest {

  /** A caller's configuration that counts what the request asks of it. */
  static class CountingConfig implements RequestConfig {
    /**
     * Read by the test after the response; volatile because Jetty's thread writes them.
     */
    volatile int storeCalls;
    volatile int closes;
    final CountingStore store = new CountingStore();
    /**
     * Empty by default; only the redirect test installs one.
     */
    Redirection[] redirections = new Redirection[0];

    @Override
    public Store getStore() {
      storeCalls++;
      return store;
    }

    @Override
    public void close() {
      closes++;
    }

    @Override
    public String passwordHash(String password) {
      return "hash:" + password;
    }

    @Override
    public String getDomain() {
      return "localhost";
    }

    @Override
    public Redirection[] getRedirectors() {
      return redirections;
    }
  }

  static class CountingStore implements Store {
    volatile int closes;

    @Override
    public <T extends Message> CrudStore<T> getStore(Message.Builder builder)
        throws CrudException {
      // Always fails, because no test here asks for a message store.
      throw new CrudException("No message stores in this test");
    }

    @Override
    public void close() {
      closes++;
    }
  }

  private CountingConfig counting;

  @Before
  public void newConfig() {
    // A fresh config for each test, so the counts start at zero and redirections set by one test
    // don't carry over to the next.
    counting = new CountingConfig();
    config = counting;
  }

  private static String basic(String credentials) {
    // For example basic("ann:se:cret") gives "Basic " followed by the Base64 of those bytes.
    return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(UTF_8));
  }

  @Test
  public void basicAuthGivesTheCredentialsOrAsksForThem() throws Exception {
    job = page -> {
      page.withBasicAuth();
      if (!page.cantContinue()) {
        BasicAuthorisation auth = page.getAuthorisation();
        page.getWriter().print(auth.getUsername() + "|" + auth.getPassword());
      }
      page.close();
    };
    // The password keeps its second colon, so only the first colon splits the username from the
    // password.
    assertEquals("ann|se:cret", text(get("/request", "Authorization", basic("ann:se:cret"))));

    // Without credentials the request asks for them with a 401 and a realm taken from getDomain.
    HttpResponse<byte[]> response = get("/request");
    assertEquals(401, response.statusCode());
    assertEquals("Basic realm=\"localhost\"", header(response, "WWW-Authenticate"));
    assertEquals("", text(response));

    // Credentials that have no colon are refused too.
    assertEquals(401, get("/request", "Authorization", basic("no colon")).statusCode());
  }

  @Test
  public void sessionCookieIsRequiredReadSetAndCleared() throws Exception {
    job = page -> {
      String action = page.getParameter("action");
      if ("set".equals(action)) {
        page.setSession("new-id");
      } else if ("clear".equals(action)) {
        page.clearSession();
      } else {
        page.withSession();
      }
      if (!page.cantContinue()) {
        page.getWriter().print(page.getSessionId());
      }
      page.close();
    };
    // withSession without a SID cookie answers 403, so the job writes nothing.
    HttpResponse<byte[]> response = get("/request");
    assertEquals(403, response.statusCode());
    assertEquals("", text(response));

    // Only the SID cookie is read; the other cookie is ignored.
    assertEquals("xyz", text(get("/request", "Cookie", "a=1; SID=xyz")));
    assertEquals("SID=new-id; Path=/", header(get("/request?action=set"), "Set-Cookie"));
    response = get("/request?action=clear", "Cookie", "SID=xyz");
    // Clearing replaces the cookie with "deleted" and an Expires date, and the job then sees no
    // session id, which prints as "null".
    assertTrue(header(response, "Set-Cookie").startsWith("SID=deleted; Path=/;Expires=Thu, 01"));
    assertEquals("null", text(response));
  }

  @Test
  public void redirectsAndConfiguredMoves() throws Exception {
    job = page -> page.sendRedirect("/elsewhere");
    HttpResponse<byte[]> response = get("/request");
    assertEquals(302, response.statusCode());
    assertEquals("/elsewhere", header(response, "Location"));

    // The configured Redirection runs before the job. Its 301 leaves cantContinue true, so the
    // job's print never happens.
    counting.redirections = new Redirection[] {page -> {
      try {
        page.sendMoved("/moved");
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    } };
    job = page -> {
      if (!page.cantContinue()) {
        page.getWriter().print("went on");
      }
      page.close();
    };
    response = get("/request");
    assertEquals(301, response.statusCode());
    assertEquals("/moved", header(response, "Location"));
    assertEquals("", text(response));
  }

  @Test
  public void writerFollowsTheProfileAndGzipsWhenAccepted() throws Exception {
    job = page -> {
      // setProfile returns the request, so the writer comes after the content type is chosen; the
      // é checks that the body is written as UTF-8.
      page.setProfile(RequestProfile.JSON).getWriter().print("{\"a\":\"\u00e9\"}");
      page.close();
    };
    HttpResponse<byte[]> response = get("/request", "Accept-Encoding", "gzip");
    assertTrue(header(response, "Content-Type").startsWith("application/json"));
    assertEquals("gzip", header(response, "Content-Encoding"));
    assertEquals("{\"a\":\"\u00e9\"}", new String(gunzip(response.body()), UTF_8));

    response = get("/request");
    assertNull(header(response, "Content-Encoding"));
    assertEquals("{\"a\":\"\u00e9\"}", text(response));
  }

  @Test
  public void storeIsAskedForOnceAndClosedWithTheConfig() throws Exception {
    job = page -> {
      // Asking twice gives the same store, and the config's getStore is called once. Closing the
      // request closes both the store and the config once each.
      Store first = page.getStore();
      page.getWriter().print(first == page.getStore());
      page.close();
    };
    assertEquals("true", text(get("/request")));
    assertEquals(1, counting.storeCalls);
    assertEquals(1, counting.store.closes);
    assertEquals(1, counting.closes);
  }

  @Test
  public void parametersPathAndPasswordHash() throws Exception {
    job = page -> {
      // getPathAsId gives the whole path after the servlet path, "item/7" here, not just its
      // number.
      page.getWriter().print(page.getIntegerParameter("i") + " " + page.getDoubleParameter("d")
          + " " + page.getPathAsId() + " " + page.passwordHash(page.getParameter("p")));
      page.close();
    };
    assertEquals("12 2.5 item/7 hash:pw", text(get("/request/item/7?i=12&d=2.5&p=pw")));
    // Unparseable numbers give null rather than throwing. With no p, the fourth value is null
    // rather than "hash:null", so the config's hash is not used for a null password.
    assertEquals("null null null null", text(get("/request/?i=x&d=y")));
  }
}
