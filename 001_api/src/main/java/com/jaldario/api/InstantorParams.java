/*
 * Builds and checks the signed parameter set exchanged with the remote API. loadRequestParams
 * encrypts the UTF-8 payload with keys derived from the API key and message id, then signs the
 * result with a SHA-1 hash. That hash starts with the API key and then covers the named params in
 * order of param name. loadResponse rebuilds the same objects from received strings and decrypts
 * the payload. It then recomputes the hash and returns the plaintext only if the hash matches the
 * one supplied. The API key is used only for crypto and hashing and is never among the exposed
 * params.
 */
package com.jaldario.api;

import com.jaldario.api.elements.InstantorAPIKey;
import com.jaldario.api.elements.InstantorAction;
import com.jaldario.api.elements.InstantorEncryption;
import com.jaldario.api.elements.InstantorHash;
import com.jaldario.api.elements.InstantorMsgId;
import com.jaldario.api.elements.InstantorParam;
import com.jaldario.api.elements.InstantorPayload;
import com.jaldario.api.elements.InstantorSource;
import com.jaldario.api.elements.InstantorTimestamp;

import java.io.UnsupportedEncodingException;

import javax.xml.bind.DatatypeConverter;

public class InstantorParams
{
	public final InstantorSource iS;
	public final InstantorMsgId iM;
	public final InstantorAction iA;
	public final InstantorEncryption iE;
	public final InstantorPayload iP;
	public final InstantorTimestamp iT;
	public final InstantorHash iH;
	/**
	 * Protected, so callers get instances through the two static loaders.
	 */
	protected InstantorParams(InstantorSource iS,
			InstantorMsgId iM,
			InstantorAction iA,
			InstantorEncryption iE,
			InstantorPayload iP,
			InstantorTimestamp iT,
			InstantorHash iH)
	{
		this.iS = iS;
		this.iM = iM;
		this.iA = iA;
		this.iE = iE;
		this.iP = iP;
		this.iT = iT;
		this.iH = iH;
	}
	
	public static InstantorParams loadRequestParams(String source,
			String apiKey,
			String msgId,
			String action,
			String payload,
			long timestamp)
			throws InstantorException
	{
		try
		{
			InstantorAPIKey iApiKey = new InstantorAPIKey(apiKey);
			InstantorSource iSource = new InstantorSource(source);
			InstantorMsgId iMsgId = new InstantorMsgId(msgId);
			InstantorAction iAction = new InstantorAction(action);
			InstantorEncryption iEncryption = InstantorEncryption.B64_MD5_AES_CBC_PKCS5;
			// The stored payload is the Base64 text of the ciphertext, so the hash and the form
			// field both see that encoded text.
			InstantorPayload iPayload = new InstantorPayload(iEncryption.encrypt(iApiKey, iMsgId, payload.getBytes("UTF-8")));
			InstantorTimestamp iTimestamp = new InstantorTimestamp(timestamp);
			// The argument order to add does not matter, because InstantorHash sorts added params
			// by param name; only the forced API key is always digested first.
			InstantorHash iHash = new InstantorHash("SHA-1")
				.force(iApiKey)
				.add(iAction, iSource, iTimestamp, iMsgId, iEncryption, iPayload);
			
			return new InstantorParams(iSource,
					iMsgId,
					iAction,
					iEncryption,
					iPayload,
					iTimestamp,
					iHash);
		}
		catch(UnsupportedEncodingException e)
		{
			// Java requires every runtime to support UTF-8, so this branch is not expected to run.
			throw new RuntimeException(e);
		}
		catch(Exception e)
		{
			throw new InstantorException("Error occured in InstantorParams request constructor!", e);
		}
	}
	
	public static String loadResponse(String source,
			String apiKey,
			String msgId,
			String action,
			String encryption,
			String payload,
			String timestamp,
			String hash)
			throws InstantorException
	{
		try
		{
			InstantorAPIKey iApiKey = new InstantorAPIKey(apiKey);
			InstantorSource iSource = new InstantorSource(source);
			InstantorMsgId iMsgId = new InstantorMsgId(msgId);
			InstantorAction iAction = new InstantorAction(action);
			// An unknown method name throws here, and the catch below wraps it.
			InstantorEncryption iEncryption = InstantorEncryption.getMethod(encryption);
			// The received string is the Base64 ciphertext, stored as its UTF-8 bytes for
			// decryption.
			InstantorPayload iPayload = new InstantorPayload(payload);
			InstantorTimestamp iTimestamp = new InstantorTimestamp(timestamp);
			// Left empty on purpose; getValidatedPayload forces the key and adds the params before
			// digesting.
			InstantorHash iHash = new InstantorHash("SHA-1");
			
			InstantorParams params = new InstantorParams(iSource,
					iMsgId,
					iAction,
					iEncryption,
					iPayload,
					iTimestamp,
					iHash);
			
			return params.getValidatedPayload(iApiKey, hash);
		}
		catch(Exception e)
		{
			throw new InstantorException("Error occured in InstantorParams response constructor!", e);
		}
	}
	
	public InstantorParam[] getParams()
	{
		// This order is the field order that createPost writes, with the hash last.
		return new InstantorParam[]{iS, iM, iA, iE, iP, iT, iH};
	}
	
	private String getValidatedPayload(InstantorAPIKey apiKey, String providedHash) throws InstantorException
	{
		// Decryption runs before the hash check, so a bad key or corrupt payload fails here before
		// any comparison.
		byte[] payload = iE.decrypt(apiKey, iM, iP.toByteArray());
		// printHexBinary yields uppercase hex while InstantorHash.toString yields lowercase, hence
		// the case-insensitive comparison below.
		String hash = DatatypeConverter.printHexBinary(iH.force(apiKey)
				.add(iA, iS, iT, iM, iE, iP)
				.getDigest());
		
		if(!hash.equalsIgnoreCase(providedHash))
			throw new InstantorException("Security checksum did not match the provided one (" + providedHash + ")!", new IllegalArgumentException(hash));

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
