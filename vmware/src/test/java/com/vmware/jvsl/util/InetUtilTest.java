/*
 * Tests that a bracketed IPv6 literal expands to eight four-digit groups with its brackets kept,
 * while host names pass through unchanged. Literals of either family count as IP addresses.
 * stripBrackets trims whitespace but removes brackets only around an address literal.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

public class InetUtilTest {

   @Test
   public void classifiesAndNormalizesAddresses() {
      assertEquals("[0000:0000:0000:0000:0000:0000:0000:0001]", InetUtil.canonicalizeIpv6Address("[::1]"));
      assertEquals("localhost", InetUtil.canonicalizeIpv6Address("localhost"));
      assertTrue(InetUtil.isIPAddress("192.0.2.1"));
      assertTrue(InetUtil.isIPAddress("[fe80::1]"));
      assertFalse(InetUtil.isIPAddress("localhost"));
      assertEquals("::1", InetUtil.stripBrackets(" [::1] "));
      assertEquals("[myhost]", InetUtil.stripBrackets("[myhost]"));
   }

   @Test
   public void resolvesLocalhost() throws Exception {
      assertTrue(InetAddress.getByName(InetUtil.resolveAddress("localhost")).isLoopbackAddress());
      // Resolving an IPv6 literal gives every group written out without padding, and null resolves
      // to null.
      assertEquals("0:0:0:0:0:0:0:1", InetUtil.resolveAddress("::1"));
      assertEquals(null, InetUtil.resolveAddress(null));
   }
}
