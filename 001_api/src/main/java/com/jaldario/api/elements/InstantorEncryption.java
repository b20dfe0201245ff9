/*
 * Lists the supported payload crypto modes; there is a single constant. Each mode's wire name is
 * its constant name with underscores replaced by slashes. For the one mode, encryption uses
 * AES/CBC/PKCS5Padding. The key is the MD5 of the API key and the IV is the MD5 of the message id.
 * The ciphertext is returned as Base64 text in UTF-8 bytes, and decryption reverses each step.
 */
package com.jaldario.api.elements;

import com.jaldario.api.InstantorException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public enum InstantorEncryption implements InstantorParam, Serializable
{
	B64_MD5_AES_CBC_PKCS5 // modes must be defined here
	;
	
	@Override
	public final String getParamName()
	{
		return "encryption";
	}
	
	/**
	 * For the single constant this gives "B64/MD5/AES/CBC/PKCS5", which is the value sent and
	 * matched on the wire.
	 */
	private final String realName = name().replace('_', '/');

	private static final long serialVersionUID = -5170029246610953179L;
	
	@Override
	public String toString()
	{
		return realName;
	}
	
	/**
	 * Matches ignoring case, so "b64/md5/aes/cbc/pkcs5" resolves too; a null name throws
	 * NullPointerException from equalsIgnoreCase.
	 */
	public static InstantorEncryption getMethod(String realName)
			throws InstantorException
	{
		for(InstantorEncryption en : InstantorEncryption.values())
			if(realName.equalsIgnoreCase(en.realName))
				return en;

		throw new InstantorException("Invalid encryption method!", new IllegalArgumentException(realName));
	}
	
	public byte[] encrypt(InstantorAPIKey apiKey, InstantorMsgId msgId, byte[] src)
			throws InstantorException
	{
		return performCrypto(apiKey, msgId, src, true);
	}
	
	public byte[] decrypt(InstantorAPIKey apiKey, InstantorMsgId msgId, byte[] src)
			throws InstantorException
	{
		return performCrypto(apiKey, msgId, src, false);
	}
	
	protected byte[] performCrypto(InstantorAPIKey apiKey, InstantorMsgId msgId, byte[] src, boolean encryption)
			throws InstantorException
	{	
		// On decryption, the incoming bytes are Base64 text and must be decoded before the cipher
		// sees them.
		if(this == B64_MD5_AES_CBC_PKCS5)
			src = !encryption ? decodeBase64(src) : src;
		else
			throw new RuntimeException("Unknown crypto type: " + this + "!");

		// An MD5 digest is 16 bytes, so the key is AES-128.
		byte[] encKeyBytes = new InstantorHash("MD5").force(apiKey).getDigest();
		SecretKeySpec encKeySpec = new SecretKeySpec(encKeyBytes, "AES");
		// The 16-byte digest matches the AES block size, which a CBC IV must equal.
		byte[] encIvBytes = new InstantorHash("MD5").force(msgId).getDigest();
		IvParameterSpec encIvSpec = new IvParameterSpec(encIvBytes);

		int cipherMode = encryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		try
		{
			Cipher enc = Cipher.getInstance("AES/CBC/PKCS5Padding");
			enc.init(cipherMode, encKeySpec, encIvSpec);
			
			// A wrong key, IV or padding on decryption makes doFinal throw, which the catch wraps
			// as InstantorException.
			src = enc.doFinal(src);
			
			if(this == B64_MD5_AES_CBC_PKCS5)
				src = encryption ? encodeBase64(src) : src;
			
			return src;
		}
		catch(Exception e)
		{
			throw new InstantorException("Could not perform crypto!", e);
		}
	}
	
	/**
	 * Returns the Base64 text as UTF-8 bytes, so encrypt yields printable output.
	 */
	public static byte[] encodeBase64(byte[] src)
	{
		String base64 = DatatypeConverter.printBase64Binary(src);
		try
		{
			return base64.getBytes("UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}


	public static byte[] decodeBase64(byte[] src)
	{
		try
		{
			return DatatypeConverter.parseBase64Binary(new String(src, "UTF-8"));
		}
		catch(UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}	

	}

}
