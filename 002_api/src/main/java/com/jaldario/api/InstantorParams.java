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

/**
 * The Class InstantorParams.
 */
public class InstantorParams {

  /** The source. */
  public final InstantorSource iS;

  /** The msg id. */
  public final InstantorMsgId iM;

  /** The action. */
  public final InstantorAction iA;

  /** The encryption. */
  public final InstantorEncryption iE;

  /** The payload. */
  public final InstantorPayload iP;

  /** The timestamp. */
  public final InstantorTimestamp iT;

  /** The hash. */
  public final InstantorHash iH;

  /**
   * Instantiates a new instantor params - use
   * {@link InstantorParams#loadRequestParams(String, String, String, String, String, long)} or
   * {@link InstantorParams#loadResponse(String, String, String, String, String, String, String, String)}
   * instead.
   *
   * @param source
   *          the source
   * @param msgId
   *          the msg id
   * @param action
   *          the action
   * @param encryption
   *          the encryption
   * @param payload
   *          the payload
   * @param timestamp
   *          the timestamp
   * @param hash
   *          the hash
   */
  protected InstantorParams(final InstantorSource source, final InstantorMsgId msgId, final InstantorAction action,
      final InstantorEncryption encryption, final InstantorPayload payload, final InstantorTimestamp timestamp,
      final InstantorHash hash) {
    this.iS = source;
    this.iM = msgId;
    this.iA = action;
    this.iE = encryption;
    this.iP = payload;
    this.iT = timestamp;
    this.iH = hash;
  }

  /**
   * Load request params from unencrypted body
   *
   * @param source
   *          the source
   * @param apiKey
   *          the api key
   * @param msgId
   *          the msg id
   * @param action
   *          the action
   * @param rawBody
   *          the raw body
   * @param timestamp
   *          the timestamp in milliseconds
   * @return the instantor params
   * @throws InstantorException
   *           the instantor exception
   */
  public static InstantorParams loadRequestParams(final String source, final String apiKey, final String msgId,
      final String action, final String rawBody, final long timestamp) throws InstantorException {
    // Any failure while building, encrypting or hashing is wrapped in InstantorException, apart
    // from the UTF-8 error, which cannot occur.
    try {
      final InstantorAPIKey key = new InstantorAPIKey(apiKey);
      final InstantorSource src = new InstantorSource(source);
      final InstantorMsgId mId = new InstantorMsgId(msgId);
      final InstantorAction act = new InstantorAction(action);

      // Requests always use the only method; the payload holds the Base64 text of the ciphertext,
      // keyed by the API key and msg id.
      final InstantorEncryption enc = InstantorEncryption.B64_MD5_AES_CBC_PKCS5;
      final InstantorPayload payload = new InstantorPayload(enc.encrypt(key, mId, rawBody.getBytes("UTF-8")));
      final InstantorTimestamp ts = new InstantorTimestamp(timestamp);

      // The API key is digested first, then the six params sorted by name: action, encryption,
      // msg_id, payload, source, timestamp.
      final InstantorHash hash = new InstantorHash("SHA-1").force(key).add(act, src, ts, mId, enc, payload);

      return new InstantorParams(src, mId, act, enc, payload, ts, hash);
    } catch (final UnsupportedEncodingException never_occur) {
      throw new RuntimeException(never_occur); // should never occur
    } catch (final Exception e) {
      throw new InstantorException("Error occured in InstantorParams request constructor!", e);
    }
  }

  /**
   * Validates a response and returns its decrypted payload.
   *
   * @param source
   *          the source
   * @param apiKey
   *          the api key
   * @param msgId
   *          the msg id
   * @param action
   *          the action
   * @param encryption
   *          the encryption
   * @param payload
   *          the payload
   * @param timestamp
   *          the timestamp
   * @param hash
   *          the provided hash
   * @return the decrypted payload
   * @throws InstantorException
   *           the instantor exception
   */
  public static String loadResponse(final String source, final String apiKey, final String msgId, final String action,
      final String encryption, final String payload, final String timestamp, final String hash) throws InstantorException {
    try {
      final InstantorAPIKey key = new InstantorAPIKey(apiKey);
      final InstantorSource src = new InstantorSource(source);
      final InstantorMsgId mId = new InstantorMsgId(msgId);
      final InstantorAction act = new InstantorAction(action);

      // Unknown names are rejected here, ignoring case, before anything is decrypted.
      final InstantorEncryption enc = InstantorEncryption.getMethod(encryption);
      final InstantorPayload pl = new InstantorPayload(payload);
      // The string is parsed and printed again, so the hash covers this reprinted text in the
      // default time zone, not the received string.
      final InstantorTimestamp ts = new InstantorTimestamp(timestamp);

      // Starts empty; getValidatedPayload forces the key and adds the params in the same way as
      // the request side.
      final InstantorHash h = new InstantorHash("SHA-1");

      final InstantorParams params = new InstantorParams(src, mId, act, enc, pl, ts, h);
      return params.getValidatedPayload(key, hash);
    } catch (final Exception e) {
      throw new InstantorException("Error occured in InstantorParams response constructor!", e);
    }
  }

  /**
   * Gets the params.
   *
   * @return the params
   */
  public InstantorParam[] getParams() {
    // Fixed order: source, msg id, action, encryption, payload, timestamp, hash. The API key is
    // not among them.
    return new InstantorParam[] { this.iS, this.iM, this.iA, this.iE, this.iP, this.iT, this.iH };
  }

  /**
   * Gets the validated payload.
   *
   * @param apiKey
   *          the api key
   * @param providedHash
   *          the hash provided with the response
   * @return the validated payload
   * @throws InstantorException
   */
  private String getValidatedPayload(final InstantorAPIKey apiKey, final String providedHash)
      throws InstantorException {
    // Decrypting comes before the hash check, so a wrong key or corrupt payload fails here with a
    // crypto error, not a checksum mismatch.
    final byte[] body = this.iE.decrypt(apiKey, this.iM, this.iP.toByteArray());
    // Must mirror the request hash: key first, then the six params by name. The payload is hashed
    // in its received Base64 form.
    final byte[] digest = this.iH.force(apiKey).add(this.iA, this.iS, this.iT, this.iM, this.iE, this.iP)
        .getDigest();

    // printHexBinary gives upper case. The compare ignores case, so a lower-case provided hash
    // matches too.
    final String calcHash = DatatypeConverter.printHexBinary(digest);

    // A null provided hash never matches and is reported as a checksum mismatch.
    if (!calcHash.equalsIgnoreCase(providedHash)) {
      throw new InstantorException("Security checksum did not match the provided one (" + providedHash + ")!",
          new IllegalArgumentException(calcHash));
    }

    try {
      return new String(body, "UTF-8");
    } catch (final UnsupportedEncodingException never_occur) {
      throw new RuntimeException(never_occur); // should never occur
    }
  }
}
