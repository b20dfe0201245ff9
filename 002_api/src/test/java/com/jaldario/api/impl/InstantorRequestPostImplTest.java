package com.jaldario.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaldario.api.InstantorParams;
import com.jaldario.api.InstantorResponse;
import com.jaldario.api.elements.InstantorAdditionalParameters;
import com.jaldario.stubs.InstantorServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests sending requests through InstantorRequestPostImpl to the stand-in Instantor server.
 */
public class InstantorRequestPostImplTest {

  /** The api key that the server knows. */
  private static final String KEY = "server-key";

  /** The text sent. */
  private static final String TEXT = "Saldo: 1 234,56 € – ok";

  /** The stand-in server, asking for user and secret. */
  private InstantorServer server;

  /**
   * Starts the server on a free port.
   *
   * @throws Exception
   *           on failure
   */
  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system pick a free port; the server then asks for Basic credentials user and
    // secret.
    this.server = new InstantorServer(0, KEY, "user", "secret");
  }

  /**
   * Stops the server.
   */
  @After
  public void stopServer() {
    this.server.stop();
  }

  /**
   * Builds request params with the given api key.
   *
   * @param apiKey
   *          the api key
   * @return the params
   * @throws Exception
   *           on failure
   */
  private static InstantorParams params(final String apiKey) throws Exception {
    // The hash is made with the given key, so any key but KEY gives a hash the server refuses.
    return InstantorParams.loadRequestParams("shop", apiKey, "msg-7", "report", TEXT, 1500000000123L);
  }

  /**
   * Checks and decrypts a form-encoded reply.
   *
   * @param body
   *          the reply body
   * @return the text
   * @throws Exception
   *           on failure
   */
  private static String decrypt(final String body) throws Exception {
    // Replies are signed and encrypted with the server's key, so KEY is used here whatever key the
    // request had.
    final Map<String, String> r = InstantorServer.parseForm(body);
    return InstantorParams.loadResponse(r.get("source"), KEY, r.get("msg_id"), r.get("action"), r.get("encryption"),
        r.get("payload"), r.get("timestamp"), r.get("hash"));
  }

  /**
   * A request with credentials and an additional field gets a reply that decrypts to the text sent.
   *
   * @throws Exception
   *           on failure
   */
  @Test
  public void requestGetsTheReplyBody() throws Exception {
    // A non-ASCII value checks that additional fields are encoded as UTF-8.
    final InstantorAdditionalParameters extra = new InstantorAdditionalParameters(
        Collections.singletonMap("customer", "Åsa"));
    final String body = new InstantorRequestPostImpl(this.server.getUrl(), "user", "secret").request(params(KEY),
        extra);
    assertEquals(TEXT, decrypt(body));
  }

  /**
   * The server's refusals come back with their code and reason; extra headers are sent.
   *
   * @throws Exception
   *           on failure
   */
  @Test
  public void requestTrackingGivesCodeBodyAndHeaders() throws Exception {
    // The credentials are right, so the server gets past the 401 check to the hash check.
    final InstantorResponse wrongKey = new InstantorRequestPostImpl(this.server.getUrl(), "user", "secret")
        .requestTracking(params("wrong-key"), null);
    assertEquals(403, wrongKey.code);
    assertEquals("Hash does not match", new String(wrongKey.body, "UTF-8"));

    // A wrong password is refused before the form is read.
    final InstantorResponse wrongUser = new InstantorRequestPostImpl(this.server.getUrl(), "user", "guess")
        .requestTracking(params(KEY), null);
    assertEquals(401, wrongUser.code);

    // ISO-8859-1 matches how the server builds the header it expects; ASCII credentials encode the
    // same in either charset.
    final String basic = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes("ISO-8859-1"));
    final Map<String, List<String>> headers = Collections.singletonMap("Authorization", Arrays.asList(basic));
    final InstantorResponse ok = new InstantorRequestPostImpl(this.server.getUrl(), headers)
        .requestTracking(params(KEY), null);
    assertEquals(200, ok.code);
    // The JDK HTTP server sends header names with only the first letter upper case, hence
    // Content-type.
    assertTrue(ok.headers.get("Content-type").get(0).startsWith("application/x-www-form-urlencoded"));
    assertEquals(TEXT, decrypt(new String(ok.body, "UTF-8")));
  }

  /**
   * A time-out, a null header value and a port where nothing listens give 499 with the stack trace as body.
   *
   * @throws Exception
   *           on failure
   */
  @Test(timeout = 20000)
  public void requestTrackingGives499OnFailure() throws Exception {
    // A backlog of 1 and no accept: the connection opens but nothing ever answers, so only the
    // read timeout ends it.
    final ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    final String url = "http://127.0.0.1:" + silent.getLocalPort() + "/";
    final InstantorRequestPostImpl slow = new InstantorRequestPostImpl(url);
    // 300 ms keeps this case far under the 20 s limit of the test.
    slow.setReadTimeout(300);
    assert499(slow.requestTracking(params(KEY), null), "SocketTimeoutException");
    // Once closed, nothing listens on the port, so the next connect is refused.
    silent.close();

    assert499(new InstantorRequestPostImpl(url).requestTracking(params(KEY), null), "ConnectException");
    // A null value in the header map must come back as a 499 response, not as a thrown exception.
    final Map<String, List<String>> nullValue = Collections.singletonMap("X-Trace", null);
    assert499(new InstantorRequestPostImpl(this.server.getUrl(), nullValue).requestTracking(params(KEY), null),
        "IllegalArgumentException");
  }

  /**
   * Checks a 499 response whose body is a stack trace.
   *
   * @param response
   *          the response
   * @param exception
   *          the simple name of the exception expected in the trace
   * @throws Exception
   *           on failure
   */
  private static void assert499(final InstantorResponse response, final String exception) throws Exception {
    final String body = new String(response.body, "UTF-8");
    // The body is the assertion message, so a failure shows the stack trace.
    assertEquals(body, 499, response.code);
    // Lines starting with a tab and "at " are the frames of a printed stack trace.
    assertTrue(body, body.contains(exception) && body.contains("\tat "));
  }

  /**
   * The post holds the seven signed params, then the additional fields, URL-encoded.
   *
   * @throws Exception
   *           on failure
   */
  @Test
  public void createPostAppendsAdditionalFields() throws Exception {
    final String post = new String(InstantorRequestPostImpl.createPost(params(KEY),
        new InstantorAdditionalParameters(Collections.singletonMap("note", "a b&c=d"))), "UTF-8");
    // Values are form-encoded, so an & inside a value can't split a pair.
    final String[] pairs = post.split("&");
    final String[] names = { "source", "msg_id", "action", "encryption", "payload", "timestamp", "hash" };
    assertEquals(8, pairs.length);
    for (int i = 0; i < names.length; i++) {
      assertTrue(pairs[i], pairs[i].startsWith(names[i] + "="));
    }
    // Form encoding turns a space into +, & into %26 and = into %3D.
    assertEquals("note=a+b%26c%3Dd", pairs[7]);
  }
}
