/*
 * Tests ThrottledExecutorService on a cached thread pool: at most the given number of jobs run at
 * once, the rest wait in its queue, and awaitTermination reacts to work ending and to shutdown.
 * The first test holds two jobs on a latch and shuts down with three still queued. It shows those
 * three are handed back yet still run, new work is rejected, and all five finish with never more
 * than two running. The other tests check that each thread blocked in awaitTermination wakes when
 * the last job ends, and that shutdown alone wakes a waiter when nothing was submitted.
 */
package com.vmware.jvsl.executors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class ThrottledExecutorServiceTest {
   /**
    * JUnit makes a new instance per test method, so each test gets its own pool, and stopParent
    * interrupts whatever is left in it.
    */
   private final ExecutorService parent = Executors.newCachedThreadPool();

   @AfterEach
   public void stopParent() {
      parent.shutdownNow();
   }

   @Test
   public void boundsConcurrencyAndQueuesTheRest() throws Exception {
      ThrottledExecutorService throttled = new ThrottledExecutorService(2, parent);
      CountDownLatch gate = new CountDownLatch(1);
      CountDownLatch twoStarted = new CountDownLatch(2);
      AtomicInteger running = new AtomicInteger();
      AtomicInteger maxRunning = new AtomicInteger();
      AtomicInteger done = new AtomicInteger();
      for (int i = 0; i < 5; i++) {
         throttled.execute(() -> {
            // Each job raises running and folds the new count into maxRunning with max, so
            // maxRunning ends at the highest concurrency seen.
            maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
            twoStarted.countDown();
            try {
               // The 5 second bound stops a job from hanging the test if the gate is never opened.
               gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
            }
            running.decrementAndGet();
            done.incrementAndGet();
         });
      }

      // Once two jobs are inside, the limit of 2 means the other three must be queued, which the
      // count returned by shutdownNow relies on.
      assertTrue(twoStarted.await(5, TimeUnit.SECONDS));
      assertFalse(throttled.isTerminated());
      // shutdownNow cancels nothing: it only hands back the three queued jobs
      assertEquals(3, throttled.shutdownNow().size());
      // After shutdownNow new work is refused, even though queued and running jobs continue.
      assertThrows(RejectedExecutionException.class, () -> throttled.execute(() -> { }));
      gate.countDown();
      // Opening the gate lets the two running jobs end and the three returned jobs run, all within
      // the 5 second wait.
      assertTrue(throttled.awaitTermination(5, TimeUnit.SECONDS));
      assertEquals(5, done.get());
      // A peak of 2 across five submissions shows the limit held the whole time.
      assertEquals(2, maxRunning.get());
   }

   @Test
   public void wakesEveryWaiterInAwaitTermination() throws Exception {
      // One slot, held by a job parked on the gate, so termination must wait for that job.
      ThrottledExecutorService throttled = new ThrottledExecutorService(1, parent);
      CountDownLatch gate = new CountDownLatch(1);
      throttled.execute(() -> {
         try {
            gate.await(5, TimeUnit.SECONDS);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
      });
      // After shutdown with a job still running the service is not yet terminated, so both waiters
      // below block.
      throttled.shutdown();

      AtomicBoolean first = new AtomicBoolean();
      AtomicBoolean second = new AtomicBoolean();
      Thread w1 = waiter(throttled, first);
      Thread w2 = waiter(throttled, second);
      // Spins until both waiters are parked in their timed wait, so opening the gate tests waking
      // them rather than them arriving after termination.
      while (w1.getState() != Thread.State.TIMED_WAITING || w2.getState() != Thread.State.TIMED_WAITING) {
         Thread.sleep(5);
      }
      gate.countDown();
      w1.join();
      w2.join();

      // Both true means every waiter saw termination within 3 seconds, not only the first one
      // woken.
      assertTrue(first.get());
      assertTrue(second.get());
   }

   @Test
   public void shutdownWakesAWaiterWhenNoWorkIsLeft() throws Exception {
      // No job is ever submitted, so shutdown leaves nothing to wait for.
      ThrottledExecutorService throttled = new ThrottledExecutorService(1, parent);
      AtomicBoolean result = new AtomicBoolean();
      Thread w = waiter(throttled, result);
      while (w.getState() != Thread.State.TIMED_WAITING) {
         Thread.sleep(5);
      }
      throttled.shutdown();
      // The waiter's own 3 second limit would end with false, so true shows that shutdown woke it.
      w.join(1000);

      assertTrue(result.get());
   }

   /**
    * Starts a thread that waits up to 3 seconds for termination and stores the outcome; an
    * interrupt leaves the result false.
    */
   private static Thread waiter(ThrottledExecutorService throttled, AtomicBoolean result) {
      Thread t = new Thread(() -> {
         try {
            result.set(throttled.awaitTermination(3, TimeUnit.SECONDS));
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
      });
      t.start();
      return t;
   }
}
