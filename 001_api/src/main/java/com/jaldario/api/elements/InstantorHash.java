/*
 * Computes a message digest over the string forms of params. Params passed to force are digested
 * first in insertion order, and params passed to add follow in ascending param-name order. Both
 * calls return this for chaining and accumulate state. A fresh MessageDigest is made on each
 * getDigest, so repeated calls give the same result until more params are added.
 */
package com.jaldario.api.elements;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.bind.DatatypeConverter;

public class InstantorHash implements InstantorParam, Serializable
{
	/**
	 * The algorithm name, such as "SHA-1" or "MD5", passed to MessageDigest.getInstance.
	 */
	private final String digest;
	/**
	 * Kept in call order, and repeats are allowed.
	 */
	private final Queue<InstantorParam> forcedParams;
	/**
	 * The TreeMap keeps one entry per name, in sorted order.
	 */
	private final SortedMap<String, InstantorParam> orderedParams;

	@Override
	public final String getParamName()
	{
		return "hash";
	}

	private static final long serialVersionUID = -6826735000011925902L;
	
	public InstantorHash(String digest)
	{
		this.digest = digest;
		this.forcedParams = new ArrayDeque<InstantorParam>();
		this.orderedParams = new TreeMap<String, InstantorParam>();
	}
	
	public InstantorHash force(InstantorParam iParam)
	{
		forcedParams.add(iParam);
		return this;
	}
	
	public InstantorHash add(InstantorParam... iParams)
	{
		for(InstantorParam iP : iParams)
			orderedParams.put(iP.getParamName(), iP);
		return this;
	}
	
	private void digestCol(MessageDigest digest, Iterable<InstantorParam> col)
	{
		try
		{
			for(InstantorParam iParam : col)
				digest.update(iParam.toString().getBytes("UTF-8"));
		}
		catch(UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public byte[] getDigest()
	{
		MessageDigest sha = newDigest(this.digest);

		digestCol(sha, forcedParams);
		digestCol(sha, orderedParams.values());

		return sha.digest();
	}
	
	@Override
	public String toString()
	{
		return DatatypeConverter.printHexBinary(getDigest()).toLowerCase();
	}
	
	private final static MessageDigest newDigest(String hash)
	{
		try
		{
			return MessageDigest.getInstance(hash);
		}
		catch(NoSuchAlgorithmException e)
		{
			// An unsupported algorithm name surfaces here as an unchecked exception.
			throw new RuntimeException("Could not initialize " + hash + " message digest!", e);
		}
	}
}
