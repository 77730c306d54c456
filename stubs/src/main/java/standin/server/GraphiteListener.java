/*
 * Stand-in for a Graphite server: it listens for the plaintext protocol on localhost, one metric a
 * line ("<name> <value> <timestamp>"), and records each line it receives, also on stdout.
 *
 *   java -cp <stubs jar> standin.server.GraphiteListener <port>   (port 0 takes a free port)
 */
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GraphiteListener {

  private final ServerSocket serverSocket;
  private final List<String> lines = new CopyOnWriteArrayList<>();

  public GraphiteListener(int port) throws IOException {
    serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread acceptor = new Thread(this::accept, "graphite-listener");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  public static void main(String[] args) throws Exception {
    GraphiteListener listener = new GraphiteListener(Integer.parseInt(args[0]));
    System.out.println("listening on port " + listener.getPort());
    Thread.currentThread().join();
  }

  public int getPort() {
    return serverSocket.getLocalPort();
  }

  public List<String> getLines() {
    return lines;
  }

  public void stop() throws IOException {
    serverSocket.close();
  }

  private void accept() {
    while (!serverSocket.isClosed()) {
      // Serves one connection at a time, reading it to its end, where Graphite's carbon takes many
      // at once.
      try (Socket socket = serverSocket.accept();
           BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
          lines.add(line);
          System.out.println(line);
        }
      } catch (IOException exception) {
        // closed, or the client went away
      }
    }
  }
}
