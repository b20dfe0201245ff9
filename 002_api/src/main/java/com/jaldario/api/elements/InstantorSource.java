package com.jaldario.api.elements;

import java.io.Serializable;

/**
 * The Class InstantorSource.
 */
public class InstantorSource implements InstantorParam, Serializable {

  /** The source. */
  private final String source;

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = -2530779946146488634L;

  @Override
  public final String getParamName() {
    return "source";
  }

  /**
   * Instantiates a new instantor source
   *
   * @param source
   *          the source
   */
  public InstantorSource(final String source) {
    this.source = source;
  }

  @Override
  public String toString() {
    return this.source;
  }

}
