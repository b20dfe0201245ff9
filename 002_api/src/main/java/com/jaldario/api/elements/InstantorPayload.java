package com.jaldario.api.elements;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * The Class InstantorPayload.
 */
public class InstantorPayload implements InstantorParam, Serializable {

  /** The payload. */
  private final byte[] payload;

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = -5784180641037456957L;

  @Override
  public final String getParamName() {
    return "payload";
  }

  /**
   * Instantiates a new instantor payload.
   *
   * @param payload
   *          the payload
   */
  public InstantorPayload(final byte[] payload) {
    // The array is stored as given, not copied; toByteArray hands back this same array.
    this.payload = payload;
  }

  /**
   * Instantiates a new instantor payload.
   *
   * @param payload
   *          the payload
   */
  public InstantorPayload(final String payload) {
    try {
      this.payload = payload.getBytes("UTF-8");
    } catch (final UnsupportedEncodingException never_occur) {
      throw new RuntimeException(never_occur); // should never occur
    }
  }

  /**
   * The payload as raw byte array.
   *
   * @return the byte[]
   */
  public byte[] toByteArray() {
    return this.payload;
  }

  @Override
  public String toString() {
    try {
      // This text is what gets hashed. A request payload is Base64 ASCII, so the round trip is
      // exact.
      return new String(this.payload, "UTF-8");
    } catch (final UnsupportedEncodingException never_occur) {
      throw new RuntimeException(never_occur); // should never occur
    }
  }

}
