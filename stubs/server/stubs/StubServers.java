/*
 * The stubs/ replacement servers: one HTTP server on port 80 of the address the hosts file gives
 * the code's host names (127.0.0.1), handing each request to the stand-in registered for its Host
 * header. Tests and the start run it in-process.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StubServers {

  public static final int PORT = 80;

  private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();
  private static HttpServer s_server;

  private StubServers() {
  }

  /** Starts the server once with every stand-in registered; later calls do nothing. */
  public static synchronized void start() throws IOException {
    if (s_server != null)
      return;
    CmsServer.register();
    SocialServer.register();
    YuMeAdServer.register();
    TorrozaAdServer.register();
    InetAddress address = InetAddress.getByName("www.service.example");
    HttpServer server;
    try {
      server = HttpServer.create(new InetSocketAddress(address, PORT), 0);
    } catch (BindException e) {
      throw new IOException("port " + PORT + " of " + address + " is taken: is the app already started?", e);
    }
    server.createContext("/", StubServers::dispatch);
    server.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "stub-server");
      t.setDaemon(true);
      return t;
    }));
    server.start();
    s_server = server;
  }

  /** Stops the server, so that the code finds no server (a test of the error path). */
  public static synchronized void stop() {
    if (s_server != null) {
      s_server.stop(0);
      s_server = null;
    }
  }

  public static void register(String host, HttpHandler handler) {
    HOSTS.put(host, handler);
  }

  private static void dispatch(HttpExchange ex) throws IOException {
    try {
      String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
      HttpHandler handler = HOSTS.get(host);
      if (handler == null)
        send(ex, 404, "text/plain", "no server for " + host);
      else
        handler.handle(ex);
    } catch (RuntimeException | IOException e) {
      e.printStackTrace();
      send(ex, 500, "text/plain", String.valueOf(e));
    } finally {
      ex.close();
    }
  }

  /** The request's query parameters, URL-decoded, in their order. */
  public static Map<String, String> query(HttpExchange ex) {
    return parse(ex.getRequestURI().getRawQuery());
  }

  /** Form-encoded name/value pairs, URL-decoded, in their order. */
  public static Map<String, String> parse(String q) {
    Map<String, String> params = new LinkedHashMap<>();
    if (q != null) {
      for (String pair : q.split("&")) {
        if (pair.isEmpty())
          continue;
        int eq = pair.indexOf('=');
        String key = eq < 0 ? pair : pair.substring(0, eq);
        String value = eq < 0 ? "" : pair.substring(eq + 1);
        params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
      }
    }
    return params;
  }

  public static byte[] body(HttpExchange ex) throws IOException {
    try (InputStream in = ex.getRequestBody()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      return out.toByteArray();
    }
  }

  public static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
    send(ex, status, contentType, body.getBytes(StandardCharsets.UTF_8));
  }

  /** Sends a whole answer; the JDK server adds a true Date header. An empty body has Content-Length 0. */
  public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
    if (contentType != null)
      ex.getResponseHeaders().set("Content-Type", contentType);
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) {
      try (OutputStream out = ex.getResponseBody()) {
        out.write(body);
      }
    }
  }

  public static byte[] resource(String path) throws IOException {
    try (InputStream in = StubServers.class.getResourceAsStream(path)) {
      if (in == null)
        throw new IOException("missing stub data " + path);
      return in.readAllBytes();
    }
  }
}
