/*
 * Stand-in for the print tray on a customer's PC: plain HTTP on port 8766, written from
 * MainActivity.sendPdf's calls. It hands out a CSRF value, opens an upload session for one file,
 * takes that file's bytes, and on commit files the order under the next order number. It keeps the
 * orders it took, and counts every request that reaches it.
 */
package pe.dorratia.mobile.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrintTray extends PcServer implements AutoCloseable {
  public static final int PORT = 8766;

  /** An order the tray took: the job's name, its code and the PDF's bytes. */
  public static final class Order {
    public final String name, code;
    public final byte[] bytes;
    Order(String name, String code, byte[] bytes) { this.name = name; this.code = code; this.bytes = bytes; }
  }

  private static final class Session {
    final String token = token(40), name, code;
    final long size;
    byte[] bytes;
    Session(String name, String code, long size) { this.name = name; this.code = code; this.size = size; }
  }

  public final List<Order> orders = new CopyOnWriteArrayList<>();
  public final AtomicInteger requests = new AtomicInteger();
  private final HttpServer server;
  private final String csrf = token(32);
  private final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private final AtomicInteger numbers = new AtomicInteger(100);
  /** The largest PDF the tray takes. */
  private final long limit;

  public PrintTray(String address, long limit) throws IOException {
    this.limit = limit;
    server = HttpServer.create(new InetSocketAddress(address, PORT), 0);
    server.createContext("/api/", this::handle);
    server.start();
  }

  private void handle(HttpExchange exchange) throws IOException {
    requests.incrementAndGet();
    try (exchange) {
      String[] path = exchange.getRequestURI().getPath().split("/");
      String method = exchange.getRequestMethod();
      if (method.equals("GET") && path.length == 3 && path[2].equals("config")) {
        reply(exchange, 200, new JSONObject().put("csrf", csrf));
        return;
      }
      if (!method.equals("POST") || !csrf.equals(exchange.getRequestHeaders().getFirst("X-Upload-CSRF"))) {
        error(exchange, 403, "Solicitud no autorizada.");
        return;
      }
      if (path.length == 3 && path[2].equals("session")) {
        JSONObject request = body(exchange);
        JSONArray files = request.getJSONArray("files");
        long size = files.length() == 1 ? files.getJSONObject(0).getLong("size") : 0;
        if (size <= 0 || size > limit) { error(exchange, 413, "La bandeja no acepta ese archivo."); return; }
        String id = token(16);
        Session session = new Session(request.optString("name"), request.optString("code"), size);
        sessions.put(id, session);
        reply(exchange, 200, new JSONObject().put("id", id).put("token", session.token));
        return;
      }
      Session session = path.length >= 4 ? sessions.get(path[3]) : null;
      if (session == null || !session.token.equals(exchange.getRequestHeaders().getFirst("X-Upload-Token"))) {
        error(exchange, 404, "Sesión desconocida.");
      } else if (path.length == 5 && path[2].equals("upload") && path[4].equals("0")) {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        if (bytes.length != session.size) { error(exchange, 400, "El archivo no tiene el tamaño anunciado."); return; }
        session.bytes = bytes;
        reply(exchange, 200, new JSONObject().put("ok", true));
      } else if (path.length == 4 && path[2].equals("commit") && session.bytes != null) {
        sessions.remove(path[3]);
        orders.add(new Order(session.name, session.code, session.bytes));
        reply(exchange, 200, new JSONObject().put("number", numbers.incrementAndGet()));
      } else {
        error(exchange, 400, "Paso de envío no válido.");
      }
    } catch (JSONException error) {
      throw new IOException(error);
    }
  }

  @Override public void close() { server.stop(0); }
}
