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

/**
 * The Class InstantorHash.
 */
public class InstantorHash implements InstantorParam, Serializable {

  /** The digest. */
  private final String digest;

  /** The forced params. */
  private final Queue<InstantorParam> forcedParams;

  /** The ordered params. */
  private final SortedMap<String, InstantorParam> orderedParams;

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = -6826735000011925902L;

  @Override
  public final String getParamName() {
    return "hash";
  }

  /**
   * Instantiates a new hash, using the given digest algorithm.
   *
   * @param digest
   *          the digest
   */
  public InstantorHash(final String digest) {
    // The algorithm name is only looked up when a digest is computed, so an unknown name fails
    // later, in getDigest, as a RuntimeException.
    this.digest = digest;
    this.forcedParams = new ArrayDeque<InstantorParam>();
    this.orderedParams = new TreeMap<String, InstantorParam>();
  }

  /**
   * Adds a parameter to the queue.
   *
   * @param param
   *          the param
   * @return the InstantorHash
   */
  public InstantorHash force(final InstantorParam param) {
    // Forced params keep their call order, keep duplicates, and are digested before every added
    // param.
    this.forcedParams.add(param);
    return this;
  }

  /**
   * Adds multiple parameters, ordered by their names.
   *
   * @param params
   *          the requested params
   * @return the InstantorHash
   */
  public InstantorHash add(final InstantorParam... params) {
    for (final InstantorParam p : params) {
      // A second param with the same name replaces the first. Order follows the name, not the call
      // order.
      this.orderedParams.put(p.getParamName(), p);
    }
    return this;
  }

  /**
   * Digest a collection.
   *
   * @param md
   *          the md
   * @param params
   *          the params
   */
  private void digestCol(final MessageDigest md, final Iterable<InstantorParam> params) {
    try {
      for (final InstantorParam p : params) {
        // Values are joined with no separator, so only the combined byte sequence counts.
        md.update(p.toString().getBytes("UTF-8"));
      }
    } catch (final UnsupportedEncodingException never_occur) {
      throw new RuntimeException(never_occur); // should never occur
    }
  }

  /**
   * Digests the forced params, then the ordered params, and returns the digest.
   *
   * @return the byte array
   */
  public byte[] getDigest() {
    // A fresh digest is made on every call, so repeated calls give the same bytes.
    final MessageDigest md = newDigest(this.digest);

    digestCol(md, this.forcedParams);
    digestCol(md, this.orderedParams.values());

    return md.digest();
  }

  @Override
  public String toString() {
    final byte[] hash = getDigest();
    final String hashString = DatatypeConverter.printHexBinary(hash);
    return hashString.toLowerCase();
  }

  /**
   * New digest.
   *
   * @param digest
   *          the digest
   * @return the message digest
   */
  private static final MessageDigest newDigest(final String digest) {
    try {
      return MessageDigest.getInstance(digest);
    } catch (final NoSuchAlgorithmException e) {
      throw new RuntimeException("Could not initialize " + digest + " message digest!", e);
    }
  }
}
