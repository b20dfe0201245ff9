/*
 * A stand-in for the Instantor server, which can't be had here. It checks a signed request the way the server
 * would (credentials, fields, encryption name, SHA-1 hash, payload) and answers with a signed reply that echoes
 * the decrypted request text: it does no bank work. It uses the JDK alone, not the library.
 */
package com.jaldario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-in Instantor server.
 */
public final class InstantorServer {

  /** The API key used when none is given. */
  public static final String DEFAULT_API_KEY = "instantor-demo-key";

  /** The one encryption that the server knows. */
  private static final String ENCRYPTION = "B64/MD5/AES/CBC/PKCS5";

  /** The fields of a signed message, in the order in which they are sent. */
  private static final String[] FIELDS = { "source", "msg_id", "action", "encryption", "payload", "timestamp",
      "hash" };

  /** The HTTP server. */
  private final HttpServer server;

  /** The API key. */
  private final String apiKey;

  /** The expected Authorization header, or null when none is asked for. */
  private final String authorization;

  /**
   * Starts a server on 127.0.0.1.
   *
   * @param port
   *          the port, 0 for a free one
   * @param apiKey
   *          the API key
   * @param username
   *          the username that requests must give, or null
   * @param password
   *          the password that requests must give, or null
   * @throws IOException
   *           when the port can't be bound
   */
  public InstantorServer(final int port, final String apiKey, final String username, final String password)
      throws IOException {
    this.apiKey = apiKey;
    this.authorization = username == null || password == null ? null : "Basic "
        + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    this.server.createContext("/", this::handle);
    this.server.start();
  }

  /**
   * Gets the URL that the server serves.
   *
   * @return the URL
   */
  public String getUrl() {
    return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
  }

  /**
   * Stops the server.
   */
  public void stop() {
    this.server.stop(0);
  }

  /**
   * Answers one request.
   *
   * @param exchange
   *          the exchange
   * @throws IOException
   *           on a broken connection
   */
  private void handle(final HttpExchange exchange) throws IOException {
    try {
      if (this.authorization != null
          && !this.authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        send(exchange, 401, "text/plain", "Wrong or missing credentials");
        return;
      }
      final Map<String, String> form = parseForm(
          new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
      for (final String field : FIELDS) {
        if (form.get(field) == null) {
          send(exchange, 400, "text/plain", "Missing field: " + field);
          return;
        }
      }
      if (!ENCRYPTION.equals(form.get("encryption"))) {
        send(exchange, 400, "text/plain", "Unknown encryption: " + form.get("encryption"));
        return;
      }
      if (!hash(form).equalsIgnoreCase(form.get("hash"))) {
        send(exchange, 403, "text/plain", "Hash does not match");
        return;
      }
      final byte[] text;
      try {
        text = crypt(Cipher.DECRYPT_MODE, form.get("msg_id"), Base64.getDecoder().decode(form.get("payload")));
      } catch (final GeneralSecurityException | IllegalArgumentException e) {
        send(exchange, 400, "text/plain", "Payload can't be decrypted: " + e);
        return;
      }

      final Map<String, String> reply = new LinkedHashMap<String, String>();
      reply.put("source", form.get("source"));
      reply.put("msg_id", form.get("msg_id"));
      reply.put("action", form.get("action"));
      reply.put("encryption", ENCRYPTION);
      reply.put("payload", Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, form.get("msg_id"), text)));
      reply.put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date()));
      reply.put("hash", hash(reply));
      final StringBuilder body = new StringBuilder();
      for (final Map.Entry<String, String> e : reply.entrySet()) {
        body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
            .append(URLEncoder.encode(e.getValue(), "UTF-8"));
      }
      send(exchange, 200, "application/x-www-form-urlencoded", body.toString());
    } catch (final GeneralSecurityException e) {
      send(exchange, 500, "text/plain", "Crypto failed: " + e);
    }
  }

  /**
   * Splits a URL-encoded form into its fields.
   *
   * @param form
   *          the form
   * @return the fields, in their order
   */
  public static Map<String, String> parseForm(final String form) {
    final Map<String, String> fields = new LinkedHashMap<String, String>();
    try {
      for (final String pair : form.split("&")) {
        final int eq = pair.indexOf('=');
        if (eq > 0) {
          fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
              URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
      }
    } catch (final UnsupportedEncodingException never_occur) {
      throw new RuntimeException(never_occur); // should never occur
    }
    return fields;
  }

  /**
   * Computes the lowercase hex SHA-1 of the API key followed by the signed values, ordered by their names.
   *
   * @param form
   *          the fields
   * @return the hash
   * @throws GeneralSecurityException
   *           when SHA-1 is missing
   */
  private String hash(final Map<String, String> form) throws GeneralSecurityException {
    final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
    sha1.update(this.apiKey.getBytes(StandardCharsets.UTF_8));
    for (final String field : new String[] { "action", "encryption", "msg_id", "payload", "source", "timestamp" }) {
      sha1.update(form.get(field).getBytes(StandardCharsets.UTF_8));
    }
    final StringBuilder hex = new StringBuilder();
    for (final byte b : sha1.digest()) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  /**
   * Runs AES/CBC/PKCS5Padding with key MD5(API key) and IV MD5(msg id).
   *
   * @param mode
   *          Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
   * @param msgId
   *          the msg id
   * @param input
   *          the input
   * @return the output
   * @throws GeneralSecurityException
   *           when the input can't be processed
   */
  private byte[] crypt(final int mode, final String msgId, final byte[] input) throws GeneralSecurityException {
    final MessageDigest md5 = MessageDigest.getInstance("MD5");
    final SecretKeySpec key = new SecretKeySpec(md5.digest(this.apiKey.getBytes(StandardCharsets.UTF_8)), "AES");
    final IvParameterSpec iv = new IvParameterSpec(md5.digest(msgId.getBytes(StandardCharsets.UTF_8)));
    final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(mode, key, iv);
    return cipher.doFinal(input);
  }

  /**
   * Reads a stream to its end.
   *
   * @param in
   *          the stream
   * @return the bytes
   * @throws IOException
   *           on a read error
   */
  private static byte[] readAll(final InputStream in) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) != -1;) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  /**
   * Sends a response and closes the exchange.
   *
   * @param exchange
   *          the exchange
   * @param code
   *          the HTTP status code
   * @param type
   *          the content type
   * @param body
   *          the body
   * @throws IOException
   *           on a broken connection
   */
  private static void send(final HttpExchange exchange, final int code, final String type, final String body)
      throws IOException {
    final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /**
   * Runs the server until it is stopped.
   *
   * @param args
   *          port (default 8089), API key (default {@value #DEFAULT_API_KEY}), then an optional username and password
   * @throws IOException
   *           when the port can't be bound
   */
  public static void main(final String[] args) throws IOException {
    final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
    final String apiKey = args.length > 1 ? args[1] : DEFAULT_API_KEY;
    final InstantorServer server = new InstantorServer(port, apiKey, args.length > 3 ? args[2] : null,
        args.length > 3 ? args[3] : null);
    System.out.println("Stand-in Instantor server at " + server.getUrl());
  }
}
