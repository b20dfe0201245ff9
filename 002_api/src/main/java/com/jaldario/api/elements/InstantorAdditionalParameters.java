package com.jaldario.api.elements;

import java.io.Serializable;
import java.util.Map;

/**
 * The Class InstantorAdditionalParameters.
 */
public class InstantorAdditionalParameters implements Serializable {

  /** The additional form fields, sent after the signed params. */
  private final Map<String, String> additionalParameters;

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 3264874902151672305L;

  /**
   * Instantiates new additional parameters.
   *
   * @param additionalParameters
   *          the additional form fields
   */
  public InstantorAdditionalParameters(final Map<String, String> additionalParameters) {
    this.additionalParameters = additionalParameters;
  }

  /**
   * Gets the additional parameters.
   *
   * @return the additional form fields
   */
  public Map<String, String> getAdditionalParameters() {
    return this.additionalParameters;
  }
}
