package com.jaldario.api.elements;

/**
 * The Interface InstantorParam.
 */
public interface InstantorParam {

  /**
   * Gets the param name.
   *
   * @return the param name
   */
  public String getParamName();
}
