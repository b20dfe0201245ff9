package com.jaldario.api.elements;

import java.io.Serializable;

/**
 * The Class InstantorAction.
 */
public class InstantorAction implements InstantorParam, Serializable {

  /** The action. */
  private final String action;

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 5168837204357551501L;

  @Override
  public final String getParamName() {
    // Hash params are sorted by this name, so renaming it changes the digest order and the hashes
    // no longer match.
    return "action";
  }

  /**
   * Instantiates a new instantor action.
   *
   * @param action
   *          the action
   */
  public InstantorAction(final String action) {
    this.action = action;
  }

  @Override
  public String toString() {
    return this.action;
  }

}
