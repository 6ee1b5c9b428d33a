/*
 * Limits how many tasks run at once on a shared parent executor by counting admitted tasks and
 * queueing the rest. execute wraps each command so that, when it finishes, onCompleted either
 * hands the next queued task to the parent, keeping the count unchanged, or lowers the count and
 * wakes a waiter. The count, the queue and the shutdown flag are all guarded by this object's
 * monitor, which awaitTermination also waits on.
 */
package com.vmware.jvsl.executors;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Simple {@link ExecutorService} implementation that wraps another executor
 * service and throttles its execution access. This is useful when performing
 * large tasks with many sub-tasks to prevent overwhelming a parent executor
 * service.
 *
 * At most maxConcurrency tasks are handed to the parent executor at a time;
 * further tasks are queued and handed over in submission order as running
 * tasks complete.
 *
 * Shutting down a ThrottledExecutorService will prevent further tasks from
 * being submitted, but will not cancel pending (delayed) tasks or tasks
 * running on the parent ExecutorService. awaitTermination will block until
 * all running and queued tasks are complete.
 */
public class ThrottledExecutorService extends AbstractExecutorService {
   protected final int maxConcurrency;
   protected final ExecutorService parentExecutor;
   /**
    * Holds tasks beyond the limit, already wrapped with the completion hook, in FIFO order.
    */
   protected final LinkedList<Runnable> delayedJobs = new LinkedList<Runnable>();
   /**
    * Counts the slots in use, meaning tasks handed to the parent that have not yet finished. It
    * never exceeds maxConcurrency.
    */
   protected int concurrency = 0;
   protected boolean terminated = false;

   /**
    * Creates an instance of ThrottledExecutorService
    *
    * @param maxConcurrency the maximum number of tasks submitted to the parent {@link ExecutorService} at any given time
    * @param parentExecutor the parent {@link ExecutorService} that the tasks will actually run on
    */
   public ThrottledExecutorService(int maxConcurrency, ExecutorService parentExecutor) {
      this.maxConcurrency = maxConcurrency;
      this.parentExecutor = parentExecutor;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public synchronized void shutdown() {
      this.terminated = true;
      this.notifyAll();
   }

   /**
    * {@inheritDoc}
    *
    * This doesn't forcibly stop running or queued jobs; it only prevents new
    * jobs from being submitted and returns a copy of the currently queued jobs.
    * Use {@link #awaitTermination} to wait until the ThrottledExecutorService
    * has finished running its jobs.
    */
   @Override
   public synchronized List<Runnable> shutdownNow() {
      this.shutdown();
      // The clone is a shallow copy. The queued jobs stay in delayedJobs and still run. Each
      // element is the wrapped runnable, not the caller's original command.
      return (List<Runnable>) this.delayedJobs.clone();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public synchronized boolean isShutdown() {
      return this.terminated;
   }

   /**
    * Check whether tasks remain running or queued. This implementation alters the
    * normal functionality of {@link ExecutorService#isTerminated} to return
    * true whenever no tasks are running or queued, even if the executor has
    * not been shut down.
    *
    * {@inheritDoc}
    */
   @Override
   public synchronized boolean isTerminated() {
      // The shutdown flag is ignored. A non-empty queue always implies a non-zero count, because
      // jobs are queued only when every slot is taken and a slot is released only when the queue
      // is empty.
      if (this.concurrency == 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public synchronized boolean awaitTermination(long timeout, TimeUnit unit)
         throws InterruptedException
   {
      // The wait is looped because it can return early, and the remaining time is recomputed from
      // the clock each pass. Example: with a 5 s timeout and a wake at 2 s with work left, it
      // waits again for about 3 s. A zero timeout returns at once, true only when all work is
      // done.
      long now = System.currentTimeMillis();
      long deadline = now + unit.toMillis(timeout);
      while(true) {
         long remainingSleep = deadline - now;
         if (this.terminated && this.isTerminated()) {
            return true;
         } else if (remainingSleep <= 0) {
            return false;
         }
         // wait releases the monitor so onCompleted can run. onCompleted notifies when the count
         // drops and shutdown when the flag is set, the only moments the completion condition can
         // become true.
         this.wait(remainingSleep);
         now = System.currentTimeMillis();
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void execute(Runnable command) {
      // When the parent is a WrappingExecutor, its wrappers are applied to the caller's command
      // before the completion hook is added, so onCompleted runs outside those wrappers.
      if (this.parentExecutor instanceof WrappingExecutor) {
         WrappingExecutor wrappingExecutor = (WrappingExecutor) this.parentExecutor;
         command = wrappingExecutor.decorateRunnable(command);
      }

      final Runnable theCommand = command;
      final Runnable wrapped = new Runnable() {
         @Override
         public void run() {
            try {
               theCommand.run();
            } finally {
               ThrottledExecutorService.this.onCompleted();
            }
         }
      };

      synchronized(this) {
         // The flag is checked under the lock, so no task is admitted after shutdown has returned.
         if (this.terminated) {
            throw new RejectedExecutionException();
         }

         // Example with maxConcurrency 2: the first two calls go straight to the parent, and a
         // third waits in the queue until one of them completes.
         if (this.concurrency < this.maxConcurrency) {
            this.concurrency++;
            try {
               this.parentExecutor.execute(wrapped);
            } catch (RejectedExecutionException e) {
               this.concurrency--;
               throw e;
            }
         } else {
            this.delayedJobs.add(wrapped);
         }
      }
   }

   // Called by calling threads upon job completion to admit the next
   // queued job.
   protected synchronized void onCompleted() {
      if (this.delayedJobs.isEmpty()) {
         this.concurrency--;
         this.notifyAll();
      } else {
         // The slot passes directly to the queued job, so the count stays the same. The parent's
         // execute is called while this monitor is held.
         Runnable wrapped = this.delayedJobs.pop();
         this.parentExecutor.execute(wrapped);
      }
   }
}
