package com.jaldario.api.elements;

/**
 * The Interface Param.
 */
public interface InstantorParam {

  /**
   * Gets the param name.
   *
   * @return the param name
   */
  public String getParamName();
}
