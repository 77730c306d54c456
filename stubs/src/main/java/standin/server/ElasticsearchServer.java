/*
 * Stand-in for the Elasticsearch server the plug-in's metrics reporter writes to, which can't be
 * had here. It answers the calls that reporter (metrics-elasticsearch-reporter 2.2.0) makes:
 *
 *   HEAD /_template/metrics_template   404 until a template was put, then 200
 *   PUT  /_template/metrics_template   stores the template, 200
 *   POST /_bulk                        stores each document of the bulk body, 200; one line per
 *                                      document on stdout
 *   POST /<index>/<type>/_percolate    no matches
 *
 * It listens on localhost only:  java -cp <stubs jar> standin.server.ElasticsearchServer <port>
 * (port 0 takes a free port, which is printed).
 */
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import driven.fasterxml.jackson.databind.ObjectMapper;

public class ElasticsearchServer {

  private final ObjectMapper mapper = new ObjectMapper();
  private final HttpServer server;
  private final List<Map<String, Object>> documents = new ArrayList<>();
  private volatile String template;

  public ElasticsearchServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
  }

  public static void main(String[] args) throws IOException {
    ElasticsearchServer server = new ElasticsearchServer(Integer.parseInt(args[0]));
    server.start();
    System.out.println("listening on port " + server.getPort());
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** The documents received so far, each with the index and type its bulk action named. */
  public synchronized List<Map<String, Object>> getDocuments() {
    return new ArrayList<>(documents);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    String body = read(exchange);

    if (path.startsWith("/_template/")) {
      if ("PUT".equals(method)) {
        template = body;
      }
      respond(exchange, "HEAD".equals(method) && template == null ? 404 : 200, "{}");
    } else if (path.equals("/_bulk")) {
      bulk(body);
      respond(exchange, 200, "{\"errors\":false}");
    } else if (path.endsWith("/_percolate")) {
      // Never matches, unlike Elasticsearch, which returns the registered queries the document
      // matches.
      respond(exchange, 200, "{\"matches\":[]}");
    } else {
      respond(exchange, 404, "{}");
    }
  }

  /** Bulk lines come in pairs: the action naming index and type, then the document. */
  private synchronized void bulk(String body) throws IOException {
    String[] lines = body.split("\n");

    // Takes every action line to be followed by a document, but an Elasticsearch bulk delete
    // action has none, so one would shift the pairs.
    for (int i = 0; i + 1 < lines.length; i += 2) {
      Map<String, Object> action = (Map<String, Object>) mapper.readValue(lines[i], Map.class).values().iterator().next();
      Map<String, Object> document = mapper.readValue(lines[i + 1], Map.class);
      document.put("_index", action.get("_index"));
      document.put("_type", action.get("_type"));
      documents.add(document);
      System.out.println("stored " + action.get("_type") + " " + document.get("name"));
    }
  }

  private static String read(HttpExchange exchange) throws IOException {
    StringBuilder body = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))) {
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        body.append(line).append('\n');
      }
    }
    return body.toString();
  }

  private static void respond(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
    if ("HEAD".equals(exchange.getRequestMethod())) {
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
      return;
    }
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
