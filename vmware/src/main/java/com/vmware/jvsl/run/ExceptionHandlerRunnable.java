/*
 * Runs a block that may throw checked exceptions. On a runtime failure it prints a message taken
 * from the cause chain and rethrows the exception.
 */
package com.vmware.jvsl.run;

import java.util.concurrent.ExecutionException;

/**
 * A closure-like construct for running a block of code with an exception handling closure that traverses a cause of exceptions for 
 * a message.
 */
public abstract class ExceptionHandlerRunnable {
   public String getErrorMessage(Throwable e) {
      if (e == null) {
         return null;
      }

      String msg = null;
      while(true) {
         msg = e.getMessage();
         // The chain is unwrapped only through RuntimeException, ExecutionException and
         // InterruptedException. It stops at the first exception of any other type, or at one
         // without a cause. Example: a RuntimeException wrapping an IOException("disk") yields
         // "disk".
         if (e.getCause() == null || (!(e instanceof RuntimeException) && !(e instanceof ExecutionException) && !(e instanceof InterruptedException))) {
            return msg;
         } else {
            e = e.getCause();
         }
      }
   }

   public static void withExceptionHandler(final ExceptionHandlerRunnable closure) {
      try {
         CheckedRunnable.withoutChecked(new CheckedRunnable() {
            @Override
            public void run() throws Exception {
               closure.run();
            }
         });
      } catch(RuntimeException e) {
         // The message goes to standard output, then the same RuntimeException is rethrown
         // unchanged. Nothing other than a RuntimeException is caught here.
         System.out.println(closure.getErrorMessage(e));
         throw e;
      }
   }

   public abstract void run() throws Exception;
}
