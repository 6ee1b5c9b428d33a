/*
 * Shows WrappingExecutor applying its wrappers in array order, each around the one before, so the
 * last one, b, runs first and the task runs innermost.
 */
package com.vmware.jvsl.executors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class WrappingExecutorTest {

   @Test
   public void lastWrapperIsOutermost() {
      List<String> trace = new ArrayList<>();
      RunnableWrapper a = r -> () -> { trace.add("a"); r.run(); };
      RunnableWrapper b = r -> () -> { trace.add("b"); r.run(); };

      new WrappingExecutor(Runnable::run, new RunnableWrapper[] { a, b }).execute(() -> trace.add("task"));

      assertEquals(List.of("b", "a", "task"), trace);
   }
}
