/*
 * Runs a local HttpServer that answers 500 to its first request and 200 after, and checks that a
 * FailoverHttpClient with a single pooled connection fails its only host on the 500 and can still
 * send the next request.
 */
package driven.common.rest;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;
import driven.http.client.methods.HttpGet;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class FailoverHttpClientTest {

  @Test
  public void aServerErrorGivesItsConnectionBack() throws Exception {
    AtomicInteger requests = new AtomicInteger();
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = "answer".getBytes(StandardCharsets.UTF_8);
      // getAndIncrement gives 0 only on the first request, so only that one gets 500.
      exchange.sendResponseHeaders(requests.getAndIncrement() == 0 ? 500 : 200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();

    try {
      // one connection to the server, waited for at most a second
      FailoverHttpClient client = new FailoverHttpClient(7000, 5000, 1000, 1);
      FailoverHosts hosts = new FailoverHosts("http://localhost:" + server.getAddress().getPort());

      try {
        client.execute(hosts, new HttpGet("/"));
        fail("a server error fails the only host");
      } catch (FailoverExhaustedException expected) {
        // the server answered 500
      }

      // This only gets a 200 if the 500 response gave the single connection back to the pool.
      assertEquals(200, client.execute(hosts, new HttpGet("/")).getStatusLine().getStatusCode());
      client.shutdown();
    } finally {
      server.stop(0);
    }
  }
}
