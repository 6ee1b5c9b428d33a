/*
 * Tests running a command with standard output and standard error captured separately, and the
 * exit-code rules of ShellCommand.Result.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class ShellCommandTest {

   @Test
   public void returnsExitCodeAndCapturesBothStreams() throws Exception {
      StringBuilder out = new StringBuilder();
      StringBuilder err = new StringBuilder();

      // The printf escapes are raw bytes that must read back as the expected non-ASCII text, which
      // checks how output is decoded. exit 3 becomes the return value.
      int exit = ShellCommand.execute(new String[] { "sh", "-c", "printf 'gr\\303\\274\\303\\237\\n'; echo oops >&2; exit 3" }, out, err);

      assertEquals(3, exit);
      assertEquals("grüß\n", out.toString());
      assertEquals("oops\n", err.toString());
   }

   @Test
   public void resultAcceptsListedExitCodesOnlyWithoutError() {
      ShellCommand.Result result = new ShellCommand.Result();
      result.exitCode = 3;

      assertFalse(result.isSuccessfullyFinished());
      // Exit code 3 fails the no-argument check but passes when listed. Once an error is set, even
      // a listed code fails.
      assertTrue(result.isSuccessfullyFinished(1, 3));
      result.error = new RuntimeException();
      assertFalse(result.isSuccessfullyFinished(3));
   }
}
