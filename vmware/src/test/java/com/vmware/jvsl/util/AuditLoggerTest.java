/*
 * Tests the audit logger by redirecting standard error and reading back the lines it writes for an
 * operation context. The first test logs a start and a success for one operation, plus a start for
 * HmsTask.getInfo that produces no line. It checks the fields, the N/A placeholders for null
 * values, the exec-time, the details and the result. The second test checks that an error entry is
 * followed on the next line by the exception's text.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.vmware.jvsl.util.AuditLogger.OperationState;
import com.vmware.vim.binding.vmodl.RuntimeFault;

public class AuditLoggerTest {
   private final AuditLogger audit = AuditLogger.getLogger(AuditLoggerTest.class);

   @Test
   public void writesOneLinePerStateAndSkipsListedMethods() {
      AuditDiagnosticContext ctx = new AuditDiagnosticContext("op1", null, "Vm.powerOn", "vm-1", "alice",
            "localhost", System.currentTimeMillis() - 5);
      String out = stderrOf(() -> {
         audit.info(ctx, OperationState.STARTED);
         ctx.setResult("ok");
         audit.info(ctx, OperationState.SUCCEEDED, "d1");
         // The expected count of two lines shows that this start entry for HmsTask.getInfo writes
         // nothing.
         audit.info(new AuditDiagnosticContext("op2", null, "HmsTask.getInfo", null, "bob", null, 0),
               OperationState.STARTED);
      });

      String[] lines = out.trim().split("\\R");
      assertEquals(2, lines.length);
      assertTrue(lines[0].endsWith("AUDITLOG - (com.vmware.jvsl.util.AuditLoggerTest) operationId: op1, "
            + "sessionId: N/A, method: Vm.powerOn, moid: vm-1, user: alice, address: localhost, state: STARTED"),
            lines[0]);
      assertTrue(Pattern.compile("state: SUCCEEDED, exec-time:\\d+, details:d1, result:ok$").matcher(lines[1]).find(),
            lines[1]);
   }

   @Test
   public void errorCarriesTheStackTrace() {
      AuditDiagnosticContext ctx = new AuditDiagnosticContext("op1", "s1", "Vm.powerOn", null, null, null, 0);
      String out = stderrOf(() -> audit.error(ctx, OperationState.FAILED, new RuntimeFault("boom")));

      assertTrue(out.contains("sessionId: s1, method: Vm.powerOn, moid: N/A, user: N/A, address: N/A, state: FAILED\n"
            + "com.vmware.vim.binding.vmodl.RuntimeFault: boom"), out);
   }

   /**
    * Swaps System.err for an autoflushing buffer while the runnable runs, and restores the
    * original in finally. A failing assertion inside therefore cannot leave the stream redirected
    * for later tests.
    */
   static String stderrOf(Runnable r) {
      PrintStream err = System.err;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      System.setErr(new PrintStream(buf, true));
      try {
         r.run();
      } finally {
         System.setErr(err);
      }
      return buf.toString();
   }
}
