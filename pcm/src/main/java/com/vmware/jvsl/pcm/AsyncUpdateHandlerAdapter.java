/*
 * Runs an AsyncUpdateHandler over a stream of PCUpdate items strictly one at a time.
 * onUpdatesAvailable walks the PCUpdate iterator. Each item either sends its error to
 * handleErrorUpdate or walks its ObjectUpdate array through handleObjectUpdate. The next call
 * starts only after the previous returned future completes, whether it succeeded or failed, and
 * continuations run on the given executor. The stopped flag and currentInvocation are shared with
 * stop(), which may run on another thread; after it, no new handler call starts and the one in
 * flight is cancelled.
 */
package com.vmware.jvsl.pcm;

import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An adapter that wraps an {@link AsyncUpdateHandler} and translates the notifications sent by the property
 * collector manager to the ones needed by the wrapped {@link AsyncUpdateHandler}.
 *
 */
class AsyncUpdateHandlerAdapter {
   private final static Logger logger = LoggerFactory.getLogger(AsyncUpdateHandlerAdapter.class);

   /**
    * Volatile because stop() may run on a different thread from the completion callbacks that read
    * it. Once true it is never reset, so a stopped adapter cannot be restarted.
    */
   volatile boolean stopped = false;
   /**
    * Holds only the most recent handler future. Calls are serialised, so at most one is in flight,
    * and stop() cancels it. Null until the first call.
    */
   volatile CompletableFuture<Void> currentInvocation = null;

   final AsyncUpdateHandler updateHandler;
   final Executor executor;

   /**
    * Process updates from the subset of updates in the list of {@link PCUpdate} instances. The updates are pulled
    * out of the iterator one at a time and pushed to the callback.
    *
    */
   private final class ObjectUpdatesProcessor {

      private final Iterator<PropertyCollector.ObjectUpdate> objectUpdateIterator;

      private ObjectUpdatesProcessor(Iterator<PropertyCollector.ObjectUpdate> objectUpdateIterator) {
         this.objectUpdateIterator = objectUpdateIterator;
      }

      /**
       * Handles the next object update and returns a future covering it and every later update in
       * the iterator. At least one element must remain: PCUpdate guarantees a non-empty array for
       * the first call, and the hasNext() check guards each recursion. Example with three updates:
       * u1 is invoked and its future completes, possibly exceptionally. The compose step on
       * executor then calls process for u2, then u3. After that hasNext() is false and a completed
       * future ends the chain.
       */
      CompletableFuture<Void> process(final String subscriptionToken, Object callbackObject) {
         final PropertyCollector.ObjectUpdate update = objectUpdateIterator.next();
         CompletableFuture<Void> invocation =
               handleObjectUpdateInternal(subscriptionToken, update, callbackObject);
         currentInvocation = invocation;
         if (stopped) {
            // If stop() came during the handler call, cancel(false) completes a still-pending
            // future with a CancellationException. If the handler had already finished, cancel
            // returns false and a separately cancelled future is returned instead. Either way the
            // caller gets a cancelled result, and advance() then sees stopped and ends.
            if (invocation.cancel(false)) {
               return invocation;
            } else {
               final CompletableFuture<Void> cancelled =
                     new CompletableFuture<Void>();
               cancelled.completeExceptionally(new CancellationException());
               return cancelled;
            }
         } else {
            // Mapping every failure to a null result keeps one bad update from ending the chain.
            // Cancellations caused by stop() are logged only at debug level.
            return invocation.handle((result, err) -> {
               if (err != null) {
                  if (err instanceof CancellationException) {
                     logger.debug("Update processing for {} was cancelled.", AsyncUpdateHandlerAdapter.this);
                  } else {
                     logger.warn("{} failed to process update: {}", AsyncUpdateHandlerAdapter.this, update, err);
                  }
               }
               // Do not short-circuit if one update has failed.
               return null;
            }).thenComposeAsync(ignored -> {
               // Re-reading stopped here ends the chain at the next update boundary when stop()
               // arrives between updates.
               if (!stopped && objectUpdateIterator.hasNext()) {
                  return process(subscriptionToken, callbackObject);
               }

               return CompletableFuture.completedFuture(null);
            }, executor);
         }
      }
   }

   /**
    * serial processing of update for a single {@link PCUpdate} instance. The updates are pulled out of the iterator
    * one at a time and pushed to the callback.
    *
    */
   private final class SinglePCUpdateProcessor {
      final Iterator<PCUpdate> pcUpdateIterator;
      final String subscriptionToken;
      final Object callbackObject;

      private SinglePCUpdateProcessor(
            Iterator<PCUpdate> currentPcUpdateIterator, String subscriptionToken, Object callbackObject) {
         this.pcUpdateIterator = currentPcUpdateIterator;
         this.subscriptionToken = subscriptionToken;
         this.callbackObject = callbackObject;
      }

      /**
       * Consumes exactly one PCUpdate from the shared iterator, and advance() moves on once that
       * item's future settles. next() is called without a hasNext() check, so onUpdatesAvailable
       * must be given an iterator holding at least one element.
       */
      void init() {
         final PCUpdate pcUpdate = pcUpdateIterator.next();
         if (pcUpdate.isErrorUpdate()) {
            CompletableFuture<Void> invocation =
                  handleErrorUpdateInternal(subscriptionToken, pcUpdate.getError(), callbackObject);
            currentInvocation = invocation;
            if (stopped) {
               // On this path advance() is never reached, so the rest of the iterator is
               // abandoned.
               invocation.cancel(false);
            } else {
               invocation.whenCompleteAsync((result, err) -> {
                  if (err != null) {
                     logger.warn(
                           "{} failed to process error update {}",
                           new Object[] {AsyncUpdateHandlerAdapter.this, pcUpdate.getError(), err});
                  }

                  advance();
               }, executor);
            }
         } else {
            final ObjectUpdatesProcessor objUpdatesProcessor =
                  new ObjectUpdatesProcessor(Arrays.asList(pcUpdate.getObjectUpdates()).iterator());

            // whenComplete runs advance() on whichever thread completes the chain, which need not
            // be an executor thread.
            objUpdatesProcessor.process(subscriptionToken, callbackObject).whenComplete((result, err) -> advance());
         }
      }

      /**
       * Each step builds a fresh processor over the same iterator, so the only state carried
       * between items is the iterator position.
       */
      private void advance() {
         if (stopped) {
            return;
         }

         if (pcUpdateIterator.hasNext()) {
            final SinglePCUpdateProcessor sup =
                  new SinglePCUpdateProcessor(pcUpdateIterator, subscriptionToken, callbackObject);

            sup.init();
         }
      }
   }

   AsyncUpdateHandlerAdapter(AsyncUpdateHandler updateHandler, Executor executor) {
      Objects.requireNonNull(updateHandler, "updateHandler");
      Objects.requireNonNull(executor, "executor");

      this.updateHandler = updateHandler;
      this.executor = executor;
   }

   /**
    * Returns once the first handler call has been started; the remaining items are processed from
    * completion callbacks. Calls made after stop() do nothing.
    */
   final void onUpdatesAvailable(String subscriptionToken, Iterator<PCUpdate> updates, Object callbackObject) {
      if (stopped) {
         return;
      }

      final SinglePCUpdateProcessor sup =
            new SinglePCUpdateProcessor(updates, subscriptionToken, callbackObject);

      sup.init();
   }

   /**
    * Stops any remaining update processing of updates.
    */
   public final void stop() {
      // The flag is set before cancelling, so a callback woken by the cancellation already sees it
      // and starts no further call.
      stopped = true;

      if (currentInvocation != null) {
         currentInvocation.cancel(false);
      }
   }

   /**
    * A synchronous throw from the handler becomes an exceptionally completed future, so the
    * processors see every failure the same way. This includes the NullPointerException raised when
    * the handler returns null.
    */
   private CompletableFuture<Void> handleObjectUpdateInternal(String subscriptionToken, PropertyCollector.ObjectUpdate objUpdate, Object callbackObject) {
      try {
         return handleObjectUpdate(subscriptionToken, objUpdate, callbackObject);
      } catch (Throwable t) {
         logger.warn("{} failed to process update {}", this, objUpdate, t);
         final CompletableFuture<Void> result = new CompletableFuture<>();

         result.completeExceptionally(t);

         return result;
      }
   }

   private CompletableFuture<Void> handleErrorUpdateInternal(String subscriptionToken, Throwable fault, Object callbackObject) {
      try {
         return handleErrorUpdate(subscriptionToken, fault, callbackObject);
      } catch (Throwable t) {
         logger.warn("{} failed to process error update {}", this, fault, t);
         // The fault being handled is attached as suppressed, so it stays visible in the failed
         // future's exception; a handler that rethrows that fault itself fails with it as it is.
         if (t != fault) {
            t.addSuppressed(fault);
         }

         final CompletableFuture<Void> result = new CompletableFuture<>();

         result.completeExceptionally(t);

         return result;
      }
   }

   /**
    * Protected hook between the adapter and updateHandler. A null future is rejected here, so the
    * processors never chain on null.
    */
   protected CompletableFuture<Void> handleObjectUpdate(String subscriptionToken, PropertyCollector.ObjectUpdate objUpdate, Object callbackObject) {
      CompletableFuture<Void> result = updateHandler.handleObjectUpdate(subscriptionToken, objUpdate, callbackObject);
      Objects.requireNonNull(result, updateHandler + " returned null for update " + objUpdate);

      return result;
   }

   protected CompletableFuture<Void> handleErrorUpdate(String subscriptionToken, Throwable fault, Object callbackObject) {
      CompletableFuture<Void> result = updateHandler.handleErrorUpdate(subscriptionToken, fault, callbackObject);
      Objects.requireNonNull(result, updateHandler + " returned null for fault" + fault);

      return result;
   }
}
