/*
 * Delivers connection events to one monitor one at a time, on the given executor, in the order
 * notify is called. Each notify puts a new future at the tail in lastInQueueRef and delivers its
 * event once the previous tail completes. This forms a chain whose links always complete, because
 * delivery failures are logged and swallowed. stop sets a flag that makes every queued link cancel
 * instead of delivering, and it also cancels the delivery that is running.
 */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.sessions.net.VmomiConnectionContext;
import com.vmware.jvsl.sessions.net.VmomiConnectionMonitor;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstraction utility for running notifications sequentially. Raising two consecutive events in different threads
 * would not necessarily run notifications sequentially (i.e. it's possible to run both notifications simultaneously),
 * therefore, each new notification is chained to the previous one.
 */
public class ConnectionEventNotifier<T extends VmomiConnectionContext> {

   private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionEventNotifier.class);

   /**
    * Construct a connection event notifier.
    *
    * @param connectionMonitor The monitor to deliver events to.
    * @param executor The executor that runs the deliveries.
    */
   ConnectionEventNotifier(final VmomiConnectionMonitor<T> connectionMonitor, final Executor executor) {
      this.connectionMonitor = Objects.requireNonNull(connectionMonitor, "connectionMonitor");
      this.executor = Objects.requireNonNull(executor, "executor");
   }

   private final VmomiConnectionMonitor<T> connectionMonitor;
   private final Executor executor;
   /**
    * Tail of the delivery chain. It starts completed, so the first event is delivered without
    * waiting.
    */
   private final AtomicReference<CompletableFuture<Void>> lastInQueueRef = new AtomicReference<>(
         CompletableFuture.completedFuture(null));
   private final AtomicBoolean isCancelled = new AtomicBoolean(false);

   // can be seen as unused by static analysis tools
   // access is only protected with execution in the queue
   volatile CompletableFuture<Void> currentlyExecuting = CompletableFuture.completedFuture(null);

   /**
    * Notify current monitor of the given event. This is guaranteed to run sequentially for each event. Exceptions are
    * already logged internally, so don't do anything else.
    *
    * @param event - The connection status change event.
    */
   CompletableFuture<Void> notify(final VmomiConnectionEvents.ConnectionEvent<T> event) {
      final CompletableFuture<Void> next = new CompletableFuture<>();
      // getAndSet hands over the tail atomically. Two concurrent notify calls therefore each get a
      // distinct predecessor, so neither event is lost and their order is fixed at this point.
      final CompletableFuture<Void> previous = lastInQueueRef.getAndSet(next);

      // The callback runs on the executor whether the previous link completed, failed or was
      // cancelled, so a cancelled link does not break the chain.
      previous.whenCompleteAsync(
            (ignored, ignoredErr) -> advance(event, next), // result and exception of the previous one are ignored
            executor);

      // A copy is returned so that a caller cancelling or completing it cannot complete next and
      // release the following event early.
      return next.copy();
   }

   /**
    * Stops the notifier. Currently scheduled notifications will be ignored and cancelled, currently running
    * notification will be cancelled.
    */
   void stop() {
      // getAndSet makes stop idempotent; only the first call submits the cancellation.
      final boolean alreadyCancelled = isCancelled.getAndSet(true);
      if (alreadyCancelled) {
         return;
      }

      // Cancels the invocation being delivered, without interrupting it.
      executor.execute(() -> currentlyExecuting.cancel(false));
   }

   /**
    * Deliver the given event, unless the notifier was stopped.
    *
    * @param event The event to deliver as soon as scheduled.
    * @param future The future to complete when sequential delivery of this event finishes. It's also
    *     {@link CompletableFuture#cancel(boolean) cancelled} if processing of the connection monitor is cancelled.
    */
   private void advance(final VmomiConnectionEvents.ConnectionEvent<T> event, final CompletableFuture<Void> future) {
      // After stop, each queued link still completes its future, as cancelled. Later links
      // therefore still run, see the flag and cancel in turn.
      if (isCancelled.get()) {
         future.cancel(false);
         LOGGER.debug("Monitor is not subscribed. Will not process event {}", event);
         return;
      }

      final CompletableFuture<Void> invocation = event.doDeliver(this.connectionMonitor);

      currentlyExecuting = invocation;

      // The future completes normally even when delivery failed or was cancelled, so the next
      // queued event always proceeds.
      invocation.whenComplete((ignored, err) -> {
         if (err != null) {
            LOGGER.warn("Failed to deliver event {} to {}", event, connectionMonitor, err);
         }
         // the notification was delivered; no exception is exposed to listeners of the returned future.
         future.complete(null);
      });

      // Rechecked after publishing currentlyExecuting. A stop that set the flag between the first
      // check and that assignment may have cancelled the previous invocation instead, so this one
      // is cancelled here.
      if (isCancelled.get()) {
         invocation.cancel(false);
      }
   }

}
