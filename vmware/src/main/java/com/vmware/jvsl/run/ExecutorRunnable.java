/*
 * Gives a closure a fresh cached thread pool and shuts the pool down when run returns or throws.
 */
package com.vmware.jvsl.run;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A closure-like construct for creating an ExecutorService and running code using it.
 */
public abstract class ExecutorRunnable {
   public static void withExecutor(ExecutorRunnable closure) {
      ExecutorService threadPool = Executors.newCachedThreadPool();
      try {
         closure.run(threadPool);
      } finally {
         // shutdown only stops new submissions. Tasks the closure already submitted keep running
         // after withExecutor returns.
         threadPool.shutdown();
      }
   }

   public abstract void run(Executor executor);
}
