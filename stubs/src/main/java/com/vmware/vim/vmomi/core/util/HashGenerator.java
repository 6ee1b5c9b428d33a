/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Short digests of secrets (such as session ids) that may be logged instead of the secrets. */
public final class HashGenerator {
   private static final int LENGTH = 8;

   private HashGenerator() {
   }

   public static String generateTruncated(String value) {
      if (value == null) {
         return null;
      }
      try {
         byte[] d = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
         StringBuilder sb = new StringBuilder();
         for (int i = 0; i < LENGTH / 2; i++) {
            sb.append(String.format("%02x", d[i]));
         }
         return sb.toString();
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
   }
}
