package com.jaldario.api.elements;

import java.io.Serializable;

/**
 * The Class InstantorMsgId.
 */
public class InstantorMsgId implements InstantorParam, Serializable {

  /** The msg id. */
  private final String msgId;

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = -2048832083801322442L;

  @Override
  public final String getParamName() {
    return "msg_id";
  }

  /**
   * Instantiates a new instantor msg id.
   *
   * @param msgId
   *          the msg id
   */
  public InstantorMsgId(final String msgId) {
    this.msgId = msgId;
  }

  @Override
  public String toString() {
    return this.msgId;
  }

}
