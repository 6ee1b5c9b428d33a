/*
 * Tests adding, detecting and stripping the -HMS- number suffix on operation IDs, and pushing the
 * ID onto the Log4j thread-context stack.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.logging.log4j.ThreadContext;
import org.junit.jupiter.api.Test;

public class DiagnosticContextTest {

   @Test
   public void opIdSuffixRules() {
      // The suffix is -HMS- followed by the given number; a null ID stays null, and
      // hasNotOpIdHMSSuffix is false for null.
      assertEquals("op1-HMS-3", DiagnosticContext.appendHMSSuffixToOpId("op1", 3));
      assertNull(DiagnosticContext.appendHMSSuffixToOpId(null, 3));
      assertTrue(DiagnosticContext.hasNotOpIdHMSSuffix("op1"));
      assertFalse(DiagnosticContext.hasNotOpIdHMSSuffix("op1-HMS-3"));
      assertFalse(DiagnosticContext.hasNotOpIdHMSSuffix(null));
      assertEquals("op1", DiagnosticContext.stripHMSSuffixFromOpId("op1-HMS-3"));
      // In a-HMS-1-HMS-2 the first suffix is removed and the later one kept. A suffix without
      // digits, as in a-HMS-x, is left alone.
      assertEquals("a-HMS-2", DiagnosticContext.stripHMSSuffixFromOpId("a-HMS-1-HMS-2"));
      assertEquals("a-HMS-x", DiagnosticContext.stripHMSSuffixFromOpId("a-HMS-x"));
   }

   @Test
   public void ndcPushesAndPopsTheOperationId() {
      DiagnosticContext dc = DiagnosticContext.getDiagnosticContext();
      // A blank ID is rejected and pushes nothing. A padded ID is trimmed and pushed as
      // operationID=op1, and releaseNdc pops it back to an empty stack.
      assertFalse(dc.setupNdc("  "));
      assertTrue(dc.setupNdc(" op1 "));
      assertEquals("operationID=op1", ThreadContext.peek());
      dc.releaseNdc();
      assertEquals(0, ThreadContext.getDepth());
   }
}
