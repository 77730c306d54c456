/*
 * Stand-in for the document server the plug-in uploads to, which can't be had here. Written from
 * the plug-in's own callers (RESTClient, FailoverHttpClient, BulkUploadClient, HandshakeData,
 * PutItem, RESTHeaders):
 *
 *   POST /handshake       answers with the server's versions, the client's apiKey echoed and the
 *                         message parameters given by the system properties driven.protocol.*
 *   POST /handshake/ack   200
 *   POST /bulk/upload     gunzips the JSON array of put items and stores each item's document by
 *                         (type, key), keeping the newest timestamp, in <dir>/<type>/<key>.json,
 *                         with one log line per item on stdout. With -Dstandin.server.busy.uploads=N
 *                         the next N uploads are answered 503 with Retry-After.
 *
 * It listens on localhost only:  java -cp <stubs jar> standin.server.UploadServer <port> <dir>
 * (port 0 takes a free port, which is printed).
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import driven.fasterxml.jackson.databind.ObjectMapper;

public class UploadServer {

  public static final String SERVER_VERSION = "2.2";

  private final ObjectMapper mapper = new ObjectMapper();
  private final HttpServer server;
  private final File directory;
  private final Map<String, String> messageParameters = new LinkedHashMap<>();
  private final Map<String, Long> timestamps = new ConcurrentHashMap<>();
  private final AtomicInteger busyUploads = new AtomicInteger();

  public UploadServer(int port, File directory) throws IOException {
    this.directory = directory;
    this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

    for (String name : System.getProperties().stringPropertyNames()) {
      if (name.startsWith("driven.protocol.")) {
        messageParameters.put(name, System.getProperty(name));
      }
    }
    busyUploads.set(Integer.getInteger("standin.server.busy.uploads", 0));

    server.createContext("/handshake", this::handshake);
    server.createContext("/handshake/ack", exchange -> respond(exchange, 200, ""));
    server.createContext("/bulk/upload", this::upload);
  }

  public static void main(String[] args) throws IOException {
    UploadServer server = new UploadServer(Integer.parseInt(args[0]), new File(args[1]));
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

  public void setMessageParameter(String name, String value) {
    messageParameters.put(name, value);
  }

  /** The next uploads answered 503, as a busy server does. */
  public void setBusyUploads(int uploads) {
    busyUploads.set(uploads);
  }

  private void handshake(HttpExchange exchange) throws IOException {
    Map<String, Object> request = mapper.readValue(exchange.getRequestBody(), Map.class);
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("serverVersion", SERVER_VERSION);
    response.put("messagingVersion", SERVER_VERSION);
    response.put("messageParameters", messageParameters);
    response.put("apiKey", request.get("apiKey"));
    respond(exchange, 200, mapper.writeValueAsString(response));
  }

  private void upload(HttpExchange exchange) throws IOException {
    if (busyUploads.getAndUpdate(count -> Math.max(0, count - 1)) > 0) {
      exchange.getResponseHeaders().add("Retry-After", "1");
      respond(exchange, 503, "");
      return;
    }

    InputStream body = exchange.getRequestBody();
    if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
      body = new GZIPInputStream(body);
    }

    List<Map<String, Object>> items = mapper.readValue(body, List.class);
    for (Map<String, Object> item : items) {
      store(item);
    }

    respond(exchange, 200, "");
  }

  private synchronized void store(Map<String, Object> item) throws IOException {
    String type = String.valueOf(item.get("type"));
    String key = String.valueOf(item.get("key"));
    long timestamp = item.get("timestamp") == null ? 0 : ((Number) item.get("timestamp")).longValue();
    Long stored = timestamps.get(type + "\t" + key);

    if (stored != null && stored > timestamp) {
      System.out.println("kept newer " + type + " " + key + " " + stored);
      return;
    }

    timestamps.put(type + "\t" + key, timestamp);
    File file = new File(new File(directory, type), key + ".json");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), String.valueOf(item.get("value")).getBytes(StandardCharsets.UTF_8));
    System.out.println("stored " + type + " " + key + " " + timestamp);
  }

  private void respond(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
