package com.jaldario.api.elements;

import com.jaldario.api.InstantorException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

/**
 * The Enum InstantorEncryption.
 */
public enum InstantorEncryption implements InstantorParam, Serializable {

  /** Base64 encoded AES/CBC/PKCS5 with MD5 derived key and IV. */
  B64_MD5_AES_CBC_PKCS5;

  @Override
  public final String getParamName() {
    return "encryption";
  }

  /** The real name. */
  private final String realName = name().replace('_', '/');

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = -5170029246610953179L;

  @Override
  public String toString() {
    return this.realName;
  }

  /**
   * Gets the method from name.
   *
   * @param name
   *          the name
   * @return the method
   * @throws InstantorException
   *           the instantor exception
   */
  public static InstantorEncryption getMethod(final String name) throws InstantorException {
    // Matches ignoring case. A null name throws NullPointerException rather than
    // InstantorException.
    for (final InstantorEncryption m : values()) {
      if (name.equalsIgnoreCase(m.realName)) {
        return m;
      }
    }

    throw new InstantorException("Invalid encryption method!", new IllegalArgumentException(name));
  }

  /**
   * Encrypt.
   *
   * @param apiKey
   *          the api key
   * @param msgId
   *          the msg id
   * @param input
   *          the input
   * @return the byte[]
   * @throws InstantorException
   *           the instantor exception
   */
  public byte[] encrypt(final InstantorAPIKey apiKey, final InstantorMsgId msgId, final byte[] input)
      throws InstantorException {
    return performCrypto(apiKey, msgId, input, true);
  }

  /**
   * Decrypt.
   *
   * @param apiKey
   *          the api key
   * @param msgId
   *          the msg id
   * @param input
   *          the input
   * @return the byte[]
   * @throws InstantorException
   *           the instantor exception
   */
  public byte[] decrypt(final InstantorAPIKey apiKey, final InstantorMsgId msgId, final byte[] input)
      throws InstantorException {
    return performCrypto(apiKey, msgId, input, false);
  }

  /**
   * Performs the encryption or decryption according to the input mode.
   *
   * @param apiKey
   *          the api key
   * @param msgId
   *          the msg id
   * @param input
   *          the input
   * @param encrypt
   *          the encrypt
   * @return the byte[]
   * @throws InstantorException
   *           the instantor exception
   */
  protected byte[] performCrypto(final InstantorAPIKey apiKey, final InstantorMsgId msgId, final byte[] input,
      final boolean encrypt) throws InstantorException {
    switch (this) {
    case B64_MD5_AES_CBC_PKCS5:
      // Formats differ by direction: encrypt takes raw bytes and returns Base64 text bytes, while
      // decrypt takes Base64 text bytes and returns raw bytes.
      final byte[] inputRaw = encrypt ? input : decodeBase64(input);

      // MD5 always yields 16 bytes, so this is an AES-128 key whatever the API key's length.
      final byte[] keyBytes = new InstantorHash("MD5").force(apiKey).getDigest();
      final SecretKey secretKey = new SecretKeySpec(keyBytes, "AES");

      // This is also 16 bytes, the AES block size a CBC IV needs. It depends only on the msg id.
      final byte[] ivBytes = new InstantorHash("MD5").force(msgId).getDigest();
      final IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

      final int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;

      try {
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, secretKey, ivSpec);
        // PKCS5 always adds padding: 20 bytes of input give 32 bytes of ciphertext, and 32 bytes
        // give 48.
        final byte[] output = cipher.doFinal(inputRaw);

        return encrypt ? encodeBase64(output) : output;
      } catch (final Exception e) {
        throw new InstantorException("Could not perform crypto!", e);
      }
    // A constant added without its own case fails here at run time.
    default:
      throw new RuntimeException("Unknown crypto type: " + this + "!");
    }
  }

  /**
   * Encode base64.
   *
   * @param binary
   *          the binary
   * @return the base64 text as UTF-8 bytes
   */
  public static byte[] encodeBase64(final byte[] binary) {
    final String base64 = DatatypeConverter.printBase64Binary(binary);
    try {
      return base64.getBytes("UTF-8");
    } catch (final UnsupportedEncodingException never_occur) {
      throw new RuntimeException(never_occur); // should never occur
    }
  }

  /**
   * Decode base64.
   *
   * @param body
   *          the base64 text as UTF-8 bytes
   * @return the byte[]
   */
  public static byte[] decodeBase64(final byte[] body) {
    try {
      final String base64 = new String(body, "UTF-8");
      return DatatypeConverter.parseBase64Binary(base64);
    } catch (final UnsupportedEncodingException never_occur) {
      throw new RuntimeException(never_occur); // should never occur
    }
  }
}
