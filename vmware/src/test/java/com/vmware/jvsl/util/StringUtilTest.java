/*
 * Checks the string and UTF-8 helpers against text that mixes accented letters, CJK characters, an
 * emoji outside the Basic Multilingual Plane and URL-special characters, so every conversion has
 * to handle multi-byte and surrogate-pair input.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class StringUtilTest {
   /**
    * Holds two-, three- and four-byte UTF-8 characters plus '?', '&' and '/', which plain Base64
    * or a naive splitter would mangle.
    */
   private static final String TEXT = "Grüße, 日本 😀 ?&/";

   @Test
   public void base64RoundTripsKeepNonAsciiText() {
      String urlSafe = StringUtil.base64EncodeUrlSafe(TEXT);

      // The pattern admits neither '+', '/' nor '=', so the URL-safe form uses the '-' and '_'
      // alphabet and carries no padding.
      assertTrue(urlSafe.matches("[A-Za-z0-9_-]+"), urlSafe);
      assertEquals(TEXT, StringUtil.base64DecodeUrlSafe(urlSafe));
      assertEquals(TEXT, StringUtil.base64DecodeWithCheck(StringUtil.base64Encode(TEXT)));
      assertThrows(IllegalArgumentException.class, () -> StringUtil.base64DecodeWithCheck("a*b"));
   }

   @Test
   public void textHelpers() {
      // A 16-character input keeps its first four and last four characters around "..."; shorter
      // input keeps nothing.
      assertEquals("abcd...mnop", StringUtil.obfuscate("abcdefghijklmnop"));
      assertEquals("...", StringUtil.obfuscate("short"));
      assertEquals("\ta\n\tb", StringUtil.indent("a\nb", 1, true));
      assertEquals("1, null, x", StringUtil.toString(1, null, "x"));
      // Each byte becomes two uppercase digits: 15 is padded to "0F", and the negative byte 0xA0
      // prints as "A0" without sign extension.
      assertArrayEquals(new String[] { "0F", "A0" }, StringUtil.toHexString(new byte[] { 15, (byte) 0xA0 }));
      assertEquals("c", StringUtil.afterLast(".", "a.b.c"));
      assertTrue(StringUtil.isTrimmedEmptyOrNull(" "));
      assertTrue(StringUtil.generateSecureRandomString(12).matches("[A-Za-z0-9]{12}"));
   }

   @Test
   public void utf8SplitKeepsChunksWithinTheByteLimit() {
      // 0x800 is the first code point that UTF-8 encodes in three bytes; 0x110000 lies past the
      // last Unicode code point and yields -1.
      assertEquals(3, Utf8Util.utf8BytesCount(0x800, true));
      assertEquals(-1, Utf8Util.utf8BytesCount(0x110000, false));
      // "ab" takes two bytes and "€" three, so all five exceed the limit of 4 and the euro sign
      // starts a new chunk.
      assertArrayEquals(new String[] { "ab", "€" }, Utf8Util.utf8Split("ab€", 4));
      // Each emoji takes four bytes, so two cannot share a 5-byte chunk and the surrogate pair is
      // never split.
      assertArrayEquals(new String[] { "😀", "😀" }, Utf8Util.utf8Split("😀😀", 5));
      assertArrayEquals(new String[] { "" }, Utf8Util.utf8Split("", 4));
      // A limit of 3 is rejected even though the one-byte input would fit.
      assertThrows(IllegalArgumentException.class, () -> Utf8Util.utf8Split("a", 3));
   }
}
