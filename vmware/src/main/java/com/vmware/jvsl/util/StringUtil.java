package com.vmware.jvsl.util;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;

public class StringUtil {

    private static final char[] hexChar = {
        '0' , '1' , '2' , '3' ,
        '4' , '5' , '6' , '7' ,
        '8' , '9' , 'A' , 'B' ,
        'C' , 'D' , 'E' , 'F'
    };

    public static final String newLine      = System.getProperty("line.separator");
    public static final String fileSeparator= System.getProperty("file.separator");
    public static final String UPPER        = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static final String LOWER        = UPPER.toLowerCase(Locale.ROOT);
    public static final String DIGITS       = "0123456789";
    public static final String ALPHANUMERIC = UPPER + LOWER + DIGITS;

    public static final Charset UTF8        = Charset.forName("UTF-8");
    public static final Charset ASCII       = Charset.forName("ASCII");


    /**
     * Compare strings fo equality.
     */
    static public boolean equalStrings(String s1, String s2) {
       boolean res = false;
       if (s1 == null) {
          if (s2 == null) {
             res = true;
          }
       } else {
          res = s1.equals(s2);
       }

       return res;
    }

    /**
     * Replaces characters in the middle of {@code s} with {@code "..."}<br>
     * @param s the string to cut
     * @param keepLeading how many characters to keep in the beginning
     * @param keepTrailing how many characters to keep in the end
     * @return cut string or the original string if it was too short to cut.
     */
    static public String trimMiddle(String s, int keepLeading, int keepTrailing) {
       String res = s;

       int len = s.length();
       String dots = "...";

       if (len > keepLeading + dots.length() + keepTrailing) {

          res = s.substring(0, keepLeading) +
          dots +
          s.substring(len - keepTrailing, len);
       }

       return res;
    }

    /**
     * Replaces a substring of {@code s} with {@code "..."}.<br>
     */
    static public String obfuscate(String s) {
       if (s == null) {
          return null;
       }

       String res = "...";
       int len    = s.length();
       int chunkSize = Math.min(8, len / 4);

       if (10 < len) {
          res = trimMiddle(s, chunkSize, chunkSize);
       }

       return res;
    }

    /**
     * Indent every line in <code>text</code> with <code>depth</code> tabs.
     */
    public static String indent(String text, int depth, boolean indentFirstLine) {
        StringBuffer indentBuf = new StringBuffer();
        while (depth-- > 0) {
            indentBuf.append("\t");
        }
        String indent = indentBuf.toString();

        StringBuffer sb = new StringBuffer();

        if (indentFirstLine) {
            sb.append(indent);
        }

        sb.append(text != null ? text.replace("\n", "\n" + indent) : "null");

        return sb.toString();
    }

   /**
    * Makes string representation of the parameters passed to a method.
    *
    * @param methodArguments
    * @return
    */
   static public String toString(Object... methodArguments) {

      StringBuilder sb = new StringBuilder();

      for (int i = 0; i < methodArguments.length; ++i) {
         if (i != 0) {
            sb.append(", ");
         }
         try {
            sb.append(methodArguments[i]);
         } catch (Throwable e) {
            sb.append("<failed to evaluate. Is this object a Proxy?>");
         }
      }

      return sb.toString();
   }

   /**
    * Creates a printable hex string representation of a byte.
    *
    * @param  b
    * @return
    */
   public static String toHexString(byte b) {
      int high = (b & 0xF0) >>> 4;
      int low  =  b & 0x0F;
      return new String(new char[] { hexChar[high], hexChar[low] }).intern();
   }

   /**
    * Creates a printable hex string representation of a byte array.
    *
    * @param  b
    * @return
    */
   public static String[] toHexString(byte[] b) {
      String[] result = new String[b.length];

      for (int i = 0; i < result.length; i++) {
         result[i] = toHexString(b[i]);
      }

      return result;
   }

   /**
    * returns true if this String is null or empty
    * @param s
    * @return true if the string is null or empty
    */
   public static boolean isEmptyOrNull(String s) {
      final boolean isNull = s == null;
      final boolean isEmpty = isNull ? true : s.isEmpty();

      if (!isNull && !isEmpty) {
         return false;
      }

      return true;
   }
   
   public static boolean isTrimmedEmptyOrNull(String s) {
      boolean result = isEmptyOrNull(s);
      
      if (!result) {
         result = s.trim().isEmpty();
      }

      return result;
   }
   
   public static String afterLast(String subStr, String str) {
      String result = str;
      final int lastIndex = str.lastIndexOf(subStr);
      final int lenStr = str.length();
      
      if (-1 != lastIndex && lastIndex != lenStr) {
         result = str.substring(lastIndex + subStr.length());
      }

      return result;
   }

   
   private static String base64Decode(String base64) {
      if (base64 == null) {
         return null;
      }
      
      byte[] decoded = Base64.decodeBase64(base64.getBytes(UTF8));
      return new String(decoded, UTF8);
   }

   public static String base64DecodeWithCheck(String base64)
         throws IllegalArgumentException {
      byte[] bytes = base64.getBytes(UTF8);
      if (!Base64.isArrayByteBase64(bytes)) {
         throw new IllegalArgumentException(
               "Provided string contains non-base64 characters. The string was "
                     + base64);
      }

      return base64Decode(base64);
   }

   public static String base64Encode(String input) {
      if (input == null) {
         return null;
      }

      byte[] bytes = input.getBytes(UTF8);
      byte[] encoded = Base64.encodeBase64(bytes);
      return new String(encoded);
   }

   public static String base64EncodeUrlSafe(String input) {
      if (input == null) {
          return null;
      }

      byte[] bytes = input.getBytes(UTF8);
      return base64EncodeUrlSafe(bytes);
  }

  public static String base64EncodeUrlSafe(byte[] bytes) {
      if (bytes == null) {
         return null;
      }

      return Base64.encodeBase64URLSafeString(bytes);
  }

  public static String base64DecodeUrlSafe(String base64) {
      Base64 decoder = new Base64(true);
      byte[] decodedBytes = decoder.decode(base64);
      return new String(decodedBytes, UTF8);
  }

   /**
    * Uses SecureRandom to generate a random alphanumeric string.
    */
   public static String generateSecureRandomString(int length) {
      final SecureRandom secureRandom = new SecureRandom();
    
      return secureRandom
          .ints(length, 0, ALPHANUMERIC.length())
          .mapToObj(ALPHANUMERIC::charAt)
          .collect(StringBuilder::new, StringBuilder::append, StringBuilder::append)
          .toString();
    }
}
