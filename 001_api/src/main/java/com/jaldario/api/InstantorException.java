/*
 * Checked exception that carries a message together with the exception that caused it.
 */
package com.jaldario.api;

public class InstantorException extends Exception
{
	private static final long serialVersionUID = 766260226942573436L;
	
	public InstantorException(String message, Exception e)
	{
		super(message, e);
	}
}
