/*
 * Stores a point in time as an XML Schema dateTime string in the default time zone. That string is
 * what gets sent and hashed.
 */
package com.jaldario.api.elements;

import java.io.Serializable;
import java.util.Calendar;

import javax.xml.bind.DatatypeConverter;

public class InstantorTimestamp implements InstantorParam, Serializable
{
	@Override
	public final String getParamName()
	{
		return "timestamp";
	}
	
	private final String timestamp;

	private static final long serialVersionUID = 1039329163742860107L;

	public InstantorTimestamp(String timestamp)
	{
		// Parsing and then reprinting normalises the received text to the local zone, so the
		// hashed string can differ from the one received.
		this(DatatypeConverter.parseDate(timestamp).getTimeInMillis());
	}
	
	public InstantorTimestamp(long timestamp)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);
		
		this.timestamp = DatatypeConverter.printDateTime(cal);
	}
	
	@Override
	public String toString()
	{
		return timestamp;
	}
}
