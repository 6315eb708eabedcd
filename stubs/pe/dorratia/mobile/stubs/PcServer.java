/*
 * What the two PC stand-ins (OwnerPc, PrintTray) share: JSON and byte replies, a JSON error reply
 * and random tokens of [A-Za-z0-9_-].
 */
package pe.dorratia.mobile.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

abstract class PcServer {
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final String TOKEN = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";

  static String token(int length) {
    StringBuilder out = new StringBuilder();
    while (out.length() < length) out.append(TOKEN.charAt(RANDOM.nextInt(TOKEN.length())));
    return out.toString();
  }

  static int number(int bound) { return RANDOM.nextInt(bound); }

  static JSONObject body(HttpExchange exchange) throws IOException {
    try {
      return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    } catch (JSONException error) {
      throw new IOException(error);
    }
  }

  static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
  }

  static void reply(HttpExchange exchange, int status, JSONObject value) throws IOException {
    reply(exchange, status, "application/json", value.toString().getBytes(StandardCharsets.UTF_8));
  }

  static void error(HttpExchange exchange, int status, String message) throws IOException {
    try { reply(exchange, status, new JSONObject().put("error", message)); }
    catch (JSONException impossible) { throw new IOException(impossible); }
  }
}
