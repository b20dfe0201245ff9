package com.jaldario.api.elements;

import java.io.Serializable;
import java.util.Calendar;

import javax.xml.bind.DatatypeConverter;

/**
 * The Class InstantorTimestamp.
 */
public class InstantorTimestamp implements InstantorParam, Serializable {

  /** The timestamp. */
  private final String timestamp;

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 1039329163742860107L;

  @Override
  public final String getParamName() {
    return "timestamp";
  }

  /**
   * Instantiates a new iso8601 timestamp.
   *
   * @param iso8601
   *          the iso8601
   */
  public InstantorTimestamp(final String iso8601) {
    // Parsing and printing again normalises the text to the default time zone, so toString may
    // differ from the input string.
    this(DatatypeConverter.parseDate(iso8601).getTimeInMillis());
  }

  /**
   * Instantiates a new timestamp, using a time in milliseconds.
   *
   * @param millis
   *          the millis
   */
  public InstantorTimestamp(final long millis) {
    final Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(millis);
    // Uses the JVM default time zone, so the same millis can print differently on machines with
    // other zones.
    this.timestamp = DatatypeConverter.printDateTime(calendar);
  }

  @Override
  public String toString() {
    return this.timestamp;
  }
}
