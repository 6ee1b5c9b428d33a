/*
 * Tests two closure helpers. ExecutorRunnable.withExecutor gives its closure an executor whose
 * thread names start with pool-, and that executor refuses work once withExecutor has returned.
 * ExceptionHandlerRunnable.withExceptionHandler, given a closure that throws a checked
 * IOException, prints the cause's message to standard output and rethrows it wrapped in a
 * RuntimeException.
 */
package com.vmware.jvsl.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

public class ClosuresTest {

   @Test
   public void withExecutorRunsOnAPoolThatIsShutDownAfterwards() throws Exception {
      // Keeps the executor so it can be tried again after withExecutor has returned.
      AtomicReference<Executor> pool = new AtomicReference<>();
      CompletableFuture<String> ran = new CompletableFuture<>();
      ExecutorRunnable.withExecutor(new ExecutorRunnable() {
         @Override
         public void run(Executor executor) {
            pool.set(executor);
            executor.execute(() -> ran.complete(Thread.currentThread().getName()));
         }
      });

      // ran is completed on the pool thread; the 5 second get fails the test if the job never
      // runs.
      assertTrue(ran.get(5, TimeUnit.SECONDS).startsWith("pool-"));
      // Rejection shows the executor was shut down when the closure finished.
      assertThrows(RejectedExecutionException.class, () -> pool.get().execute(() -> { }));
   }

   @Test
   public void exceptionHandlerPrintsTheCauseMessageAndRethrows() {
      // System.out is swapped for a buffer and restored in finally, so a failing assertion cannot
      // leave later tests writing into the buffer.
      PrintStream stdout = System.out;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      System.setOut(new PrintStream(out, true));
      RuntimeException thrown;
      try {
         thrown = assertThrows(RuntimeException.class, () -> ExceptionHandlerRunnable.withExceptionHandler(
               new ExceptionHandlerRunnable() {
                  @Override
                  public void run() throws Exception {
                     throw new IOException("disk");
                  }
               }));
      } finally {
         System.setOut(stdout);
      }

      assertInstanceOf(IOException.class, thrown.getCause());
      // trim drops the line separator after the printed message.
      assertEquals("disk", out.toString().trim());
   }
}
