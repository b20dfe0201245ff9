package com.jaldario.api;

import java.util.List;
import java.util.Map;

/**
 * The Class InstantorResponse.
 */
public class InstantorResponse {

  /** The HTTP status code. */
  public final int code;

  /** The response body. */
  public final byte[] body;

  /** The response headers. */
  public final Map<String, List<String>> headers;

  /**
   * Instantiates a new instantor response.
   *
   * @param code
   *          the HTTP status code
   * @param body
   *          the response body
   * @param headers
   *          the response headers
   */
  public InstantorResponse(final int code, final byte[] body, final Map<String, List<String>> headers) {
    this.code = code;
    this.body = body;
    this.headers = headers;
  }
}
