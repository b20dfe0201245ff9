package com.jaldario.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jaldario.api.elements.InstantorParam;

import java.security.MessageDigest;

import javax.xml.bind.DatatypeConverter;

import org.junit.Test;

/**
 * Tests signing, encrypting, checking and decrypting through InstantorParams.
 */
public class InstantorParamsTest {

  /** The api key. */
  private static final String KEY = "test-api-key";

  /** A text with non-ASCII letters. */
  private static final String TEXT = "Grüße aus Malmö – ¿qué tal?";

  /**
   * Returns the values of the params, in their order.
   *
   * @param params
   *          the params
   * @return the values
   */
  private static String[] values(final InstantorParams params) {
    final InstantorParam[] list = params.getParams();
    final String[] values = new String[list.length];
    for (int i = 0; i < list.length; i++) {
      values[i] = list[i].toString();
    }
    return values;
  }

  /**
   * A signed request has the seven params in order, the SHA-1 hash of them, and decrypts back to its text.
   *
   * @throws Exception
   *           on failure
   */
  @Test
  public void signsEncryptsAndDecryptsARequest() throws Exception {
    final InstantorParams params = InstantorParams.loadRequestParams("shop", KEY, "msg-1", "report", TEXT, 1000L);
    final InstantorParam[] list = params.getParams();
    final String[] names = new String[list.length];
    for (int i = 0; i < list.length; i++) {
      names[i] = list[i].getParamName();
    }
    assertArrayEquals(new String[] { "source", "msg_id", "action", "encryption", "payload", "timestamp", "hash" },
        names);

    final String[] v = values(params);
    assertArrayEquals(new String[] { "shop", "msg-1", "report", "B64/MD5/AES/CBC/PKCS5" },
        new String[] { v[0], v[1], v[2], v[3] });
    // 1000 ms is a whole second, so this holds even if the timestamp keeps only seconds.
    assertEquals(1000L, DatatypeConverter.parseDateTime(v[5]).getTimeInMillis());
    // The hash covers the api key, then the values ordered by param name (action, encryption,
    // msg_id, payload, source, timestamp), leaving out the hash itself.
    final byte[] sha1 = MessageDigest.getInstance("SHA-1")
        .digest((KEY + v[2] + v[3] + v[1] + v[4] + v[0] + v[5]).getBytes("UTF-8"));
    assertEquals(DatatypeConverter.printHexBinary(sha1).toLowerCase(), v[6]);

    // A request's own values pass as a reply, since both directions sign and encrypt the same way.
    assertEquals(TEXT, InstantorParams.loadResponse(v[0], KEY, v[1], v[2], v[3], v[4], v[5], v[6]));
  }

  /**
   * A reply with an unknown encryption, checked with a wrong api key or with a wrong hash is refused.
   *
   * @throws Exception
   *           on failure
   */
  @Test
  public void refusesABadReply() throws Exception {
    final String[] v = values(InstantorParams.loadRequestParams("shop", KEY, "msg-2", "report", TEXT, 2000L));
    // Each row alters one thing of an otherwise valid reply: the encryption name, the api key,
    // then the hash.
    final String[][] replies = { { v[0], KEY, v[1], v[2], "B64/MD5/DES", v[4], v[5], v[6] },
        { v[0], "wrong-key", v[1], v[2], v[3], v[4], v[5], v[6] },
        { v[0], KEY, v[1], v[2], v[3], v[4], v[5], "00" } };
    for (final String[] r : replies) {
      try {
        InstantorParams.loadResponse(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7]);
        fail("accepted " + String.join(", ", r));
      } catch (final InstantorException expected) {
        // refused, as it should be
      }
    }
  }
}
