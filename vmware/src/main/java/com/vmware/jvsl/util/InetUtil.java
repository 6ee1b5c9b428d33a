/*
 * Classifies and normalizes host strings. It tests for IPv4 and IPv6 literals with the
 * commons-validator checks, accepting IPv6 with or without enclosing brackets. It also strips such
 * brackets, expands IPv6 literals to a fixed bracketed form and resolves names to address text.
 * The converting methods return their input unchanged on anything they cannot handle rather than
 * throwing.
 */
package com.vmware.jvsl.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Formatter;

import org.apache.commons.validator.routines.InetAddressValidator;

public class InetUtil {

   public static String canonicalizeIpv6Address(String addr) {
      try {
         if (!isIPv6LiteralAddress(addr)) {
            // Must be either hostname or IPV4 address. Don't modify
            // it.
            return addr;
         }
         // If exception is thrown, following code won't be executed
         // and we will return addr as is.
         byte[] octets = InetAddress.getByName(addr).getAddress();
         Formatter canonicalAddress = new Formatter();
         // Example: ::1 becomes [0000:0000:0000:0000:0000:0000:0000:0001]. Each byte prints as two
         // uppercase hex digits, so a byte of -2 shows as FE. A colon follows every pair except
         // the last, because the test below fails only for i = 14.
         for (int i = 0; i < 16; i += 2) {
            // We split them into 8 16-bit chunks and represent them
            // in hex.
            canonicalAddress.format("%02X", octets[i]);
            canonicalAddress.format("%02X", octets[i + 1]);
            if (i < 15 - 1) {
               canonicalAddress.format(":");
            }
         }
         return "[" + canonicalAddress.toString() + "]";
      } catch (Exception e) {
         // Any failure falls back to the unchanged input, such as a lookup that yields a 4-byte
         // IPv4 address, whose octets run out before index 15.
         return addr;
      }
   }

   public static boolean isIPAddress(String addr) {
      if (addr == null)
         return false;
      boolean isValidV4Address = InetAddressValidator.getInstance().isValidInet4Address(addr);
      boolean isValidV6Address = isIPv6LiteralAddress(addr);
      if (!(isValidV4Address || isValidV6Address)) {
         return false;
      } else
         return true;
   }

   /**
    * This methods checks if addr is a IPv6 literal address or not. The address may be enclosed
    * in brackets.
    *
    * @param addr
    *        :address which need to be verified
    * @return true, if it's valid IPv6 literal address.
    */
   public static boolean isIPv6LiteralAddress(String addr) {
      if (addr == null)
         return false;
      // Brackets are removed first, so both ::1 and [::1] pass; the validator decides the rest of
      // the syntax.
      return InetAddressValidator.getInstance().isValidInet6Address(killBrackets(addr));
   }


   /**
    * Strip the brackets from the addresses if this is an IPv6 address. Otherwise leaves the address
    * unchanged.
    *
    * @param addr
    *        :Address with or without brackets
    * @return Address without brackets if it is a IPv6 value
    */
   public static String stripBrackets(String addr) {
      // Brackets are stripped only when the inside is a valid IPv6 literal, so [myhost] is
      // returned as is.
      if (isIPv6LiteralAddress(addr)) {
         return killBrackets(addr);
      } else {
         return addr;
      }
   }

   /**
    * Removes enclosing brackets from the trimmed address; returns the address unchanged if it
    * is not enclosed in brackets.
    */
   private static String killBrackets(String addr) {
      if(addr == null) {
         return addr;
      }
      String trimmedAddr = addr.trim();
      // Example: " [::1] " gives ::1, while " ::1 " comes back untouched with its spaces, because
      // the trimmed form is kept only when brackets are removed.
      if(trimmedAddr.startsWith("[") && trimmedAddr.endsWith("]")) {
         return trimmedAddr.substring(1 , trimmedAddr.length()-1);
      } else {
         return addr;
      }
   }

   /**
    * This resolves the address and returns its host address.
    *
    * @param address
    * String with either IPv4, IPv6 address or hostname
    * @return
    * resolved address or the passed in address value if it cannot be resolved
    */
   public static String resolveAddress(String address) {
      try {
         //Resolve the address and get the InetAddress
         InetSocketAddress addr = new InetSocketAddress(address, 80);

         // An unresolved result means the name lookup failed. Port 80 only satisfies the
         // constructor and plays no part in the returned value.
         if (addr.isUnresolved()) {
            return address;
         }
         return addr.getAddress().getHostAddress();
      } catch (Exception e) {
         // A null address, which the constructor rejects, also ends here and is returned as given.
         return address;
      }
   }
}
