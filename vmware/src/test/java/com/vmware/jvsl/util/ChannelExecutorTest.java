/*
 * Tests an executor that serializes work per channel name on top of a shared cached thread pool.
 * Each submit takes a channel, a task, the value its future returns, and a queue that receives the
 * future when the task completes, or null for none. Tasks on one channel must run in submission
 * order without overlapping, while different channels run at the same time.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class ChannelExecutorTest {
   private final ExecutorService pool = Executors.newCachedThreadPool();
   private final ChannelExecutor channels = new ChannelExecutor(pool);

   @AfterEach
   public void stopPool() {
      // shutdownNow interrupts any task still waiting, so a stuck test does not leave pool threads
      // running.
      pool.shutdownNow();
   }

   @Test
   public void oneChannelRunsInOrderOneAtATime() throws Exception {
      List<Integer> order = Collections.synchronizedList(new ArrayList<>());
      AtomicInteger active = new AtomicInteger();
      AtomicBoolean overlap = new AtomicBoolean();
      BlockingQueue<Future<Integer>> completed = new LinkedBlockingQueue<>();
      for (int i = 0; i < 20; i++) {
         final int n = i;
         channels.submit("a", () -> {
            // Flags an overlap if another task of the channel is already active; the yield gives a
            // second task a chance to interleave if the executor allowed one.
            overlap.compareAndSet(false, active.incrementAndGet() > 1);
            Thread.yield();
            order.add(n);
            active.decrementAndGet();
         }, n, completed);
      }

      for (int i = 0; i < 20; i++) {
         // Futures arrive in the queue in completion order, so reading 0 to 19 in turn shows tasks
         // finish in the order they were submitted.
         assertEquals(i, completed.poll(5, TimeUnit.SECONDS).get());
      }
      assertFalse(overlap.get());
      assertEquals(20, order.size());
      for (int i = 0; i < 20; i++) {
         assertEquals(i, order.get(i));
      }
   }

   @Test
   public void channelsRunInParallel() throws Exception {
      CountDownLatch released = new CountDownLatch(1);
      // Task a waits until task b counts the latch down, so a can only finish while channel b runs
      // alongside it.
      Future<Boolean> a = channels.submit("a", () -> {
         try {
            assertTrue(released.await(5, TimeUnit.SECONDS));
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
      }, true, null);
      channels.submit("b", released::countDown, true, null);

      assertTrue(a.get(5, TimeUnit.SECONDS));
   }
}
