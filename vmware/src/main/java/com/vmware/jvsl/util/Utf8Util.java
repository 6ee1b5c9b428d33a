/*
 * Computes how many bytes a code point takes in UTF-8 and cuts a string into pieces whose UTF-8
 * size stays within a byte limit. utf8Split walks the string one code point at a time and sizes
 * each one with utf8BytesCount. It emits a chunk when the running total reaches the limit, would
 * go over it, or the input ends.
 */
package com.vmware.jvsl.util;

import java.util.ArrayList;
import java.util.List;

public class Utf8Util {

   /**
    * Returns 1 to 4 according to the UTF-8 range the value falls in, so 0x7F gives 1 and 0x800
    * gives 3. Negative values and values above 0x10FFFF throw or give -1, depending on
    * throwIfInvalid.
    */
   public static int utf8BytesCount(final int codePoint, final boolean throwIfInvalid) {
      if (codePoint < 0) {
         if (throwIfInvalid) {
            throw new IllegalStateException("codePoint [" + codePoint + "] < 0");
         } else {
            return -1;
         }
      }

      if (codePoint <= 0x7F) {
         return 1;
      } else if (codePoint <= 0x07FF) {
         return 2;
      } else if (codePoint <= 0xFFFF) {
         return 3;
      } else if (codePoint <= 0x10FFFF) {
         return 4;
      } else {
         if (throwIfInvalid) {
            throw new IllegalStateException("codePoint [" + codePoint + "] > 0x10ffff");
         } else {
            return -1;
         }
      }
   }

   /**
    * Splits a string into an array of strings, such that the UTF-8 encoded
    * size of each chunk does not exceed the given limit. Surrogate pairs are
    * never split.
    *
    * Specified limit must be >= 4, because a single code point can take up
    * to 4 bytes in UTF-8.
    *
    * @param data Input string
    * @param maxUtf8ChunkSize Maximum possible chunk size in bytes.
    * @return Split string in one or more chunks not exceeding given size.
    */
   public static String[] utf8Split(final String data,
                                    final int maxUtf8ChunkSize) {
      if (maxUtf8ChunkSize < 4) {
          throw new IllegalArgumentException(
                "maxUtf8ChunkSize [" + maxUtf8ChunkSize + "] < 4");
      }

      // An empty input still yields one empty chunk, not an empty array.
      if (data.isEmpty()) {
         return new String [] { data };
      }

      final int len = data.length();
      int chunkStartIndex = 0;
      int chunkUtf8BytesCount = 0;
      int index = 0;
      // prevIndex is the last char index of the previous code point, so prevIndex + 1 is where a
      // chunk ends when the current code point does not fit.
      int prevIndex = -1;

      final List<String> result = new ArrayList<String> ();

      // The extra pass at index == len flushes a code point that overflowed on the last step and
      // was carried into a new chunk. With "ab" plus a 3-byte character and limit 4, the third
      // character raises the total to 5, so "ab" is emitted and this pass emits the remaining
      // character.
      while (index <= len) {
         boolean end = false;
         int newSymbolUtf8BytesCount = 0;

         if (index < len) {
            final int symbol = Character.codePointAt(data, index);
            if (Character.charCount(symbol) > 1) {
               // For a surrogate pair index moves onto the low surrogate, so every substring end
               // taken from index keeps the pair whole.
               index++;
            }
            newSymbolUtf8BytesCount = utf8BytesCount(symbol, true);
            chunkUtf8BytesCount += newSymbolUtf8BytesCount;
            end = ((index + 1) >= len);
         } else if (chunkUtf8BytesCount < 1) {
            // nothing left to flush
            break;
         } else {
            end = true;
         }

         if (chunkUtf8BytesCount > maxUtf8ChunkSize) {
            if (prevIndex == -1) {
               throw new IllegalArgumentException(
                     "maxUtf8ChunkSize [" + maxUtf8ChunkSize +
                     "] too small");
            }

            final String str = data.substring(chunkStartIndex, prevIndex + 1);
            result.add(str);

            chunkStartIndex = prevIndex + 1;
            chunkUtf8BytesCount = newSymbolUtf8BytesCount;

         } else if ((chunkUtf8BytesCount == maxUtf8ChunkSize) || end) {
            if ((chunkStartIndex == 0) && end) {
               result.add(data);
               break;
            }

            final String str = data.substring(
                  chunkStartIndex, index < len ? index + 1 : index);
            result.add(str);

            chunkStartIndex = index + 1;
            chunkUtf8BytesCount = 0;
         }

         prevIndex = index;
         index++;

      } // while

      return result.toArray(new String[result.size()]);
   }
}
