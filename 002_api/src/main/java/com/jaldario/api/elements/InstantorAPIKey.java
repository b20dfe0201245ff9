package com.jaldario.api.elements;

import java.io.Serializable;

/**
 * The Class InstantorAPIKey.
 */
public class InstantorAPIKey implements InstantorParam, Serializable {

  /** The api key. */
  private final String apiKey;

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 5614647530242587668L;

  @Override
  public final String getParamName() {
    return "API_key";
  }

  /**
   * Instantiates a new instantor api key.
   *
   * @param apiKey
   *          the api key
   */
  public InstantorAPIKey(final String apiKey) {
    this.apiKey = apiKey;
  }

  @Override
  public String toString() {
    // This raw text is hashed both into the checksum and, through MD5, into the AES key.
    return this.apiKey;
  }

}
