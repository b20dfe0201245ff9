package com.jaldario.api;

import com.jaldario.api.elements.InstantorAdditionalParameters;

/**
 * The Interface InstantorRequest.
 */
public interface InstantorRequest {

  /**
   * Send a request to instantor.
   *
   * @param reqParams
   *          the request params
   * @param additionalParams
   *          the additional params
   * @return the response body
   * @throws InstantorException
   *           the instantor exception
   */
  public String request(InstantorParams reqParams, InstantorAdditionalParameters additionalParams)
      throws InstantorException;

  /**
   * Send a tracking request to instantor.
   *
   * @param reqParams
   *          the request params
   * @param additionalParams
   *          the additional params
   * @return the instantor response
   * @throws InstantorException
   *           the instantor exception
   */
  public InstantorResponse requestTracking(InstantorParams reqParams, InstantorAdditionalParameters additionalParams)
      throws InstantorException;
}
