/*
 * Checks the command-line parser. Option names are stored lowercased with their dashes removed, a
 * trailing option with no value reads back as null, and a default fills in an absent option. A
 * missing required option makes the constructor itself throw.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

public class ArgParserTest {

   @Test
   public void storesOptionsUnderNormalizedNames() {
      ArgParser p = new ArgParser(new String[] { "--Max-Count", "5", "-host", "h1", "-flag" },
            new String[] { "host" });

      assertEquals("5", p.getArg("maxcount"));
      assertEquals("h1", p.getRequiredArg("host"));
      assertNull(p.getArg("flag"));
      assertEquals("d", p.getArg("port", "d"));
   }

   @Test
   public void missingRequiredOptionFails() {
      // The required-option check runs during construction, so the exception comes from new. Its
      // message names the absent option with a double-dash prefix.
      IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> new ArgParser(new String[] { "-host", "h1" }, new String[] { "host", "port" }));
      assertEquals("Required argument is missing: --port", e.getMessage());
   }
}
