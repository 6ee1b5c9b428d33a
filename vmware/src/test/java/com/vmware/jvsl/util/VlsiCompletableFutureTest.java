/*
 * Checks that the future completes through the setters of the vmomi Future interface and then
 * reports the result, or the failure, through the standard get.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

import com.vmware.vim.vmomi.core.Future;

public class VlsiCompletableFutureTest {

   @Test
   public void completedThroughTheVmomiSetters() throws Exception {
      VlsiCompletableFuture<String> ok = new VlsiCompletableFuture<>();
      Future<String> vmomi = ok;
      vmomi.set("x");
      // The second set is ignored; the first value wins.
      vmomi.set("y");
      assertEquals("x", ok.get());

      VlsiCompletableFuture<String> failed = new VlsiCompletableFuture<>();
      IllegalStateException cause = new IllegalStateException("no");
      failed.setException(cause);
      // The exact exception given to setException comes back as the cause of the
      // ExecutionException.
      assertSame(cause, assertThrows(ExecutionException.class, failed::get).getCause());
   }
}
