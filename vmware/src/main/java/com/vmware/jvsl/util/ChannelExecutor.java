/*
 * Runs tasks on a shared parent Executor while keeping the tasks of one channel id in submission
 * order. Each id is routed to its own SerialExecutor, kept in a concurrent map. submit finds or
 * creates that executor, wraps the Runnable in a FutureTask that can report completion to a
 * caller's queue, and hands the task over; discardId drops the mapping once a channel is finished.
 * The map is the only shared state, and it is updated without locks through putIfAbsent.
 */
package com.vmware.jvsl.util;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * This class makes sure that all operations submitted to it with the same identifier are SERIALLY executed by a
 * SerialExecutor. SerialExecutor is a lightweight executor that makes sure that actions are executed one after the
 * other, but the underlying actual threads in which these actions are executed can be transferred between several
 * SerialExecutor objects. This is basically a scheduler that assigns threads from a common thread-pool ("parentExecutor")
 * to several SerialExecutor. All operations with the same execution order identifier are delivered to a designated
 * SerialExecutor.
 */
public class ChannelExecutor {

   /**
    * One SerialExecutor per channel id; submit creates entries lazily and they stay until
    * discardId removes them.
    */
   private final ConcurrentMap<String, SerialExecutor> executorsPerChannelMap;

   // the EXECUTOR that underlies this scheduler
   private final Executor parentExecutor;

   /**
    * Every SerialExecutor created by this instance shares this parent.
    */
   public ChannelExecutor(Executor parentExecutor) {
      this.parentExecutor = parentExecutor;
      executorsPerChannelMap = new ConcurrentHashMap<String, SerialExecutor>();
   }

   /**
    * Execute an {@link Runnable} action serially. All actions submitted to this ChannelExecutor that have the same
    * channelID are executed in a serial manner (in a FIFO order).
    * @param channelId - an identifier for the underline channel. all submitted action with the same channelId are
    * executed one after the other.
    * @param runnable - the action to be executed
    * @param result - the result of the action.
    * @param completionQueue - a {@link Queue} to which the future is added once it is done; may be null.
    */
   public <T> Future<T> submit(String channelId, Runnable runnable, final T result,
                               final Queue<Future<T>> completionQueue) {

      SerialExecutor executor = executorsPerChannelMap.get(channelId);
      // get the executor for the current underline connection (channel)
      if (executor == null) {
         // since a particular execution order can be handled by a single SerialExecutor we use the same SerialExecutor
         // for all actions with the same ID. if there is no SE then for this id, create one.
         executor = new SerialExecutor(parentExecutor);
         // Two threads can both miss the get above and each build an executor; putIfAbsent keeps
         // the one stored first and the other thread switches to it, so an id never maps to two
         // executors.
         SerialExecutor previousExecutor = executorsPerChannelMap.putIfAbsent(channelId, executor);
         if (previousExecutor != null) {
            executor = previousExecutor;
         }
      }

      FutureTask<T> futureTask;
      if (completionQueue != null) {
         // execute Runnable as a future task
         futureTask = new FutureTask<T>(runnable, result) {
            // done() runs once the task completes, fails or is cancelled, on whichever thread does
            // so; the queue therefore receives futures from several threads, in completion order.
            @Override
            protected void done() {
               completionQueue.add(this);
            }
         };
      } else {
         // Without a queue a plain FutureTask is used; its get() returns result after the runnable
         // finishes.
         futureTask = new FutureTask<T>(runnable, result);
      }

      // Ordering against the channel's other tasks is left to the SerialExecutor.
      executor.execute(futureTask);

      return futureTask;
   }

   /**
    * Remove a SerialExecutor defined by an underlying connection (channel)
    *
    * @param channelId - ID which indicates an underlying channel
    */
   public void discardId(String channelId) {
      // Only the mapping is removed, and tasks already handed to that executor are not cancelled
      // here; a later submit with this id creates a new executor.
      executorsPerChannelMap.remove(channelId);
   }

   /**
    * Number of channels currently holding a SerialExecutor.
    */
   protected int size() {
      return executorsPerChannelMap.size();
   }
}
