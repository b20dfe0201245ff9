package com.jaldario.api;

/**
 * The Class InstantorException.
 */
public class InstantorException extends Exception {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 766260226942573436L;

  /**
   * Instantiates a new instantor exception.
   *
   * @param message
   *          the message
   * @param cause
   *          the cause
   */
  public InstantorException(final String message, final Exception cause) {
    // Keeps the lower-level failure as the cause, so callers catch one checked type without losing
    // it.
    super(message, cause);
  }

}
