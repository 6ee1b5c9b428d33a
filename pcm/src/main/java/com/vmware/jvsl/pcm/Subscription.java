/*
 * Adapts one filter spec to PCFilterManager callbacks and turns each FilterUpdate into PCUpdate
 * items for the client's handler. Updates are batched in a DynamicIterator: a new item is appended
 * while add() accepts it. Otherwise a fresh iterator is started and handed to the handler in a new
 * executor task. Missing objects become error updates carrying their fault. Once marked for
 * delete, nothing more is reported, and the next filter update removes the filter.
 */
package com.vmware.jvsl.pcm;

import com.vmware.jvsl.util.collections.DynamicIterator;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * An internal representation of a subscription managed by the PropertyCollectorManager.
 */
class Subscription implements PCFilterManager.FilterUpdateHandler {
   private final Logger log;

   private final PropertyCollector.FilterSpec spec;
   // Filter will request incremental updates
   private final boolean partialUpdates;

   /**
    * Wraps the client handler with the executor; its toString() shows the client handler, as used
    * in log lines.
    */
   private final AsyncUpdateHandlerAdapter updateHandlerAdapter;

   private final Object callBackObject;
   // A unique string identifying this instance of a subscription.
   private final String token;

   private final Executor executor;

   /**
    * Counter owned by the manager and shared by all its subscriptions.
    */
   private final AtomicLong numberOfUpdatesDispatched;
   // Set when the subscription is removed; further updates are not reported and
   // the filter is removed when its next update arrives.
   private volatile boolean markedForDelete;

   /**
    * Current batch handed to the handler; read and replaced without locking.
    */
   private DynamicIterator<PCUpdate> iterator = null;

   public Subscription(final PropertyCollector.FilterSpec spec,
                       final boolean partialUpdates,
                       final AsyncUpdateHandler updateHandler,
                       final Object callBackObject,
                       final String token,
                       final Executor executor,
                       final Logger log,
                       final AtomicLong numberOfUpdatesDispatched) {
      this.spec = spec;
      this.partialUpdates = partialUpdates;
      this.updateHandlerAdapter = new AsyncUpdateHandlerAdapter(updateHandler, executor) {
         @Override
         public String toString() {
            return updateHandler.toString();
         }
      };
      this.callBackObject = callBackObject;
      this.token = token;
      this.executor = executor;
      this.log = log;
      this.numberOfUpdatesDispatched = numberOfUpdatesDispatched;

      this.markedForDelete = false;
   }

   /**
    * Called by {@link PCFilterManager} on retrieval of a {@link PropertyCollector.FilterUpdate} for the underlying
    * property filter registered with the {@link PropertyCollector}
    */
   @Override
   public void process(PropertyCollector.FilterUpdate filterUpdate, PCFilterManager pcFilterManager) {
      // After unsubscribe(), the first update that arrives removes the filter instead of being
      // reported.
      if (isMarkedForDelete()) {
         pcFilterManager.removeFilter(this);
      } else {
         reportUpdate(filterUpdate);
      }
   }

   /**
    * A failed filter creation reaches the handler as an error update.
    */
   @Override
   public void createFilterFailed(Exception exc) {
      reportError(exc);
   }

   @Override
   public PropertyCollector.FilterSpec getFilterSpec() {
      return this.spec;
   }

   @Override
   public boolean isPartialUpdates() {
      return this.partialUpdates;
   }


   public String getToken() {
      return token;
   }

   @Override
   public String toString() {
      return "Subscription{" +
         "updateHandler=" + updateHandlerAdapter +
         ", spec.objectSet='" + Arrays.toString(spec.getObjectSet()) +
         "', token='" + token +
         "'}";
   }

   private void reportUpdate(PropertyCollector.FilterUpdate filterUpdate) {
      // Rechecked because markForDelete() may run after process() tested the flag.
      if (isMarkedForDelete()) {
         log.warn("Can not report update. Reason: Subscription is marked for delete. Skipping update report for subscription: " + this);
         return;
      }
      // Counts one per filter update, even when it yields several PCUpdates or none.
      numberOfUpdatesDispatched.incrementAndGet();

      final List<PCUpdate> updates = createUpdate(filterUpdate);
      for (PCUpdate update : updates) {
         pushUpdate(update);
      }
   }

   private void reportError(Throwable error) {
      if (isMarkedForDelete()) {
         log.warn("Can not report error. Reason: Subscription is marked for delete. Subscription: " + this);
         return;
      }
      pushUpdate(new PCUpdate(error));
   }

   private void pushUpdate(PCUpdate update) {
      // Append to the current iterator if it still accepts updates
      if (iterator != null && iterator.add(update)) {
         return;
      }

      // Otherwise start a new iterator and hand it to the update handler
      final DynamicIterator<PCUpdate> batch = new DynamicIterator<>(Collections.singletonList(update));
      iterator = batch;
      // Only a newly started iterator triggers a handler call; appended updates cause no further
      // call. The task hands over its own batch, even if a later one has replaced the field by the
      // time it runs. Handler exceptions are logged and not rethrown.
      executor.execute(() -> {
         try {
            updateHandlerAdapter.onUpdatesAvailable(token, batch, callBackObject);
         } catch (Exception exc) {
            log.error("Client failed to process update. Subscription: " + this, exc);
         }
      });
   }

   /**
    * A filter update with three object updates and two missing objects yields one PCUpdate holding
    * all three, followed by two error PCUpdates carrying each missing object's fault. A null or
    * empty object set adds nothing.
    */
   private List<PCUpdate> createUpdate(PropertyCollector.FilterUpdate filterUpdate) {
      final List<PCUpdate> results = new ArrayList<>();

      final PropertyCollector.ObjectUpdate[] objUpdates = filterUpdate.getObjectSet();
      if (objUpdates != null && objUpdates.length > 0) {
         results.add(new PCUpdate(objUpdates));
      }

      final PropertyCollector.MissingObject[] missingObjects = filterUpdate.getMissingSet();
      if (missingObjects != null) {
         for (PropertyCollector.MissingObject missingObject : missingObjects) {
            ManagedObjectReference missingObjectRef = missingObject.getObj();
            log.trace("Missing object : " + missingObjectRef.getValue());
            Exception fault = missingObject.getFault();

            results.add(new PCUpdate(fault));
         }
      }

      return results;
   }

   /**
    * @return true if the subscription is marked for deletion
    */
   public boolean isMarkedForDelete() {
      return markedForDelete;
   }

   /**
    * Marks this subscription for deletion
    */
   public void markForDelete() {
      // Irreversible; also stops the handler adapter.
      this.markedForDelete = true;
      updateHandlerAdapter.stop();
   }

   /**
    * A subscription already marked for delete gets nothing.
    */
   void onShutdown() {
      reportError(new RuntimeException("PropertyCollector manager is shutdown."));
   }
}
