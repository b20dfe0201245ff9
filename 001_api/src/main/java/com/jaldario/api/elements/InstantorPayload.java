/*
 * Holds payload bytes. The String constructor and toString both convert through UTF-8, so text
 * round-trips unchanged.
 */
package com.jaldario.api.elements;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class InstantorPayload implements InstantorParam, Serializable
{
	@Override
	public final String getParamName()
	{
		return "payload";
	}
	
	/**
	 * The array is stored and returned as given, without copying.
	 */
	private final byte[] payload;

	private static final long serialVersionUID = -5784180641037456957L;
	
	public InstantorPayload(byte[] payload)
	{
		this.payload = payload;
	}

	public InstantorPayload(String payload)
	{
		try {
			this.payload = payload.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public byte[] toByteArray()
	{
		return this.payload;
	}
	
	@Override
	public String toString()
	{
		try
		{
			return new String(payload, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}
}
