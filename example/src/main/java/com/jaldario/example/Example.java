package com.jaldario.example;

import com.jaldario.api.InstantorParams;
import com.jaldario.api.InstantorResponse;
import com.jaldario.api.impl.InstantorRequestPostImpl;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Sends one signed request to an Instantor server and prints the decrypted reply.
 */
public final class Example {

  /**
   * Runs the example.
   *
   * @param args
   *          the server's URL, the API key, source, action and the text to send, each with a default
   * @throws Exception
   *           when the request can't be built or the reply can't be checked
   */
  public static void main(final String[] args) throws Exception {
    final String url = args.length > 0 ? args[0] : "http://127.0.0.1:8089/";
    final String apiKey = args.length > 1 ? args[1] : "instantor-demo-key";
    final String source = args.length > 2 ? args[2] : "example";
    final String action = args.length > 3 ? args[3] : "echo";
    final String text = args.length > 4 ? args[4] : "Hello, Instantor!";

    final InstantorParams params = InstantorParams.loadRequestParams(source, apiKey, UUID.randomUUID().toString(),
        action, text, System.currentTimeMillis());
    final InstantorResponse response = new InstantorRequestPostImpl(url).requestTracking(params, null);
    final String body = new String(response.body, "UTF-8");
    if (response.code != 200) {
      System.out.println(response.code + ": " + body);
      return;
    }
    final Map<String, String> reply = new HashMap<String, String>();
    for (final String pair : body.split("&")) {
      final String[] kv = pair.split("=", 2);
      reply.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
    }
    System.out.println(InstantorParams.loadResponse(reply.get("source"), apiKey, reply.get("msg_id"),
        reply.get("action"), reply.get("encryption"), reply.get("payload"), reply.get("timestamp"), reply.get("hash")));
  }
}
