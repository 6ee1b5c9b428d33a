/*
 * Pins down Version's two-number form and how product versions order against each other. Parsing
 * "1.10" gives the same value, hash and text as constructing (1, 10), and the parts compare as
 * numbers. In the extended test a build number only breaks ties, and against a three-part version
 * the fourth part is ignored. Three parts or an empty part give IllegalArgumentException, and a
 * non-numeric part gives NumberFormatException.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class VersionTest {

   @Test
   public void parsesComparesAndPrints() {
      Version v = new Version("1.10");

      assertEquals(new Version(1, 10), v);
      assertEquals(new Version(1, 10).hashCode(), v.hashCode());
      assertNotEquals(new Version(10, 1), v);
      assertEquals("1.10", v.toString());
      // 1.10 ranks above 1.9, so the minor part is compared as a number; compared as text, "10"
      // would sort before "9".
      assertTrue(v.compareTo(new Version(1, 9)) > 0);
      assertTrue(v.compareTo(new Version(2, 0)) < 0);
      assertEquals(0, v.compareTo(Version.parseVersion("1.10")));
   }

   @Test
   public void extendedVersionsOrderByRevisionThenBuild() {
      ExtendedProductVersion v = new ExtendedProductVersion(8, 0, 2, 100);

      assertEquals("8.0.2.100", v.toString());
      assertTrue(v.compareTo(new ProductVersion(8, 0, 10)) < 0);
      assertTrue(v.compareTo(new ExtendedProductVersion(8, 0, 2, 99)) > 0);
      assertEquals(0, v.compareTo(new ProductVersion(8, 0, 2)));
      assertEquals(0, v.compareToIgnoreBuild(new ExtendedProductVersion(8, 0, 2, 7)));
   }

   @Test
   public void refusesOtherShapes() {
      assertThrows(IllegalArgumentException.class, () -> new Version("1.2.3"));
      assertThrows(IllegalArgumentException.class, () -> new Version("1."));
      assertThrows(NumberFormatException.class, () -> new Version("1.x"));
   }
}
