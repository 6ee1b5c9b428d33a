/*
 * Keeps a set of property-filter subscriptions alive across connections to a server
 * PropertyCollector. newConnection() asks the given collector to create a session collector. The
 * CreatePCFuture callback then builds a PCFilterManager under this object's monitor and registers
 * every stored subscription with it. A failed creation is retried every
 * SESSION_PC_RECREATE_INTERVAL until stop(), shutDown() or a newer newConnection() clears
 * createPCFutureRef. subscribe() and unsubscribe() update the token map and, when a filter manager
 * exists, add or remove its filter at once. The two counters are handed to PCFilterManager and to
 * every Subscription.
 */
package com.vmware.jvsl.pcm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Property change filter manager that manages multiple property filters and allows dynamically adding/removing
 * filters on top of a long asynchronous polling mechanism.</p>
 *
 * <p>Call newConnection() to create a session PropertyCollector on the server; once it is created, the filters of
 * all subscriptions are registered with it. If the creation fails it is retried after
 * {@link #SESSION_PC_RECREATE_INTERVAL} milliseconds. Each subscription's {@link AsyncUpdateHandler} is notified
 * about updates together with the subscription token, which can be passed to unsubscribe() to stop receiving
 * updates. Call stop() to stop polling for updates, or shutDown() to stop and notify all subscriptions that the
 * manager is shut down.</p>
 *
 * <p>This class runs its work on the executors passed in the constructor.</p>
 */
public class PropertyCollectorManager {
   private final Logger log;

   /**
    * Runs the PCFilterManager and the delayed retries of session collector creation.
    */
   private final ScheduledExecutorService filterManagerExecutor;
   /**
    * Handed to every Subscription, which runs its handler calls on it.
    */
   private final Executor notifyHandlersExecutor;

   /**
    * Delay in milliseconds between a failed session collector creation and the next attempt.
    */
   private static final int SESSION_PC_RECREATE_INTERVAL = 30000; // 30 secs

   /* STATS VARIABLES */
   // Counters are cumulative until resetStats() is called
   private final AtomicLong numberOfUpdatesReceived = new AtomicLong(0);
   // Number of filter updates dispatched to subscriptions
   private final AtomicLong numberOfUpdatesDispatched = new AtomicLong(0);

   /* STATEFUL VARIABLES */
   private final AtomicLong nextToken = new AtomicLong(0);

   // Subscriptions are maintained in this map so that they can be notified when the
   // manager is shut down and re-added when a new filter manager is created
   private final Map<String, Subscription> subscriptionByToken = new HashMap<>();

   /**
    * Set only from a current creation callback and cleared by stop() or shutDown(); read and
    * replaced only under this object's monitor.
    */
   private PCFilterManager filterManager;

   /**
    * Volatile so the lock-free check in subscribe() sees it; once set it is never cleared, so a
    * shut-down manager cannot be reused.
    */
   private volatile boolean shutdown = false;

   /**
    * Holds the {@link Future} for the task that creates the session {@link PropertyCollector}. It is cleared when the
    * task completes or is cancelled, and replaced when a failed creation is retried.
    */
   private final AtomicReference<Future<ManagedObjectReference>> createPCFutureRef = new AtomicReference<>(null);

   /**
    * @param filterManagerExecutor - {@link ScheduledExecutorService} for executing {@link PCFilterManager}
    * @param notifyHandlersExecutor -{@link Executor} for executing {@link Subscription#updateHandlerAdapter} of multiple
    *                               filters
    * @param loggerName - Name to be used when creating the logger
    */
   public PropertyCollectorManager(ScheduledExecutorService filterManagerExecutor, Executor notifyHandlersExecutor, String loggerName) {
      if (filterManagerExecutor == null) {
         throw new IllegalArgumentException("filterManagerExecutor");
      }

      if (notifyHandlersExecutor == null) {
         throw new IllegalArgumentException("notifyHandlersExecutor");
      }

      this.log = LoggerFactory.getLogger(loggerName);
      this.filterManagerExecutor = filterManagerExecutor;
      this.notifyHandlersExecutor = notifyHandlersExecutor;
   }

   /**
    * Tokens count up from "PCM token-0", so the third call on a new manager returns "PCM token-2".
    * An explicit false reportMissingObjectsInResults is rejected, while null passes. With no live
    * filter manager, the subscription waits in the map until createFilterManager() registers it.
    */
   public String subscribe(PropertyCollector.FilterSpec filterSpec, boolean partialUpdates, AsyncUpdateHandler updateHandler, Object callbackObject) {
      if (filterSpec == null) {
         throw new IllegalArgumentException("filterSpec is null");
      }
      if (Boolean.FALSE.equals(filterSpec.reportMissingObjectsInResults)) {
         throw new IllegalArgumentException("filterSpec.reportMissingObjectsInResults != true");
      }

      if (updateHandler == null) {
         throw new IllegalArgumentException("updateHandler is null");
      }

      if (shutdown) {
         throw new IllegalStateException("Property Collector Manager is shutdown.");
      }

      // The token and Subscription are built before taking the lock. The shutdown check is
      // repeated inside it because shutDown() may run in between, and a subscription added after
      // shutDown() would never get its shutdown notice.
      final String subscriptionToken = getNewSubscriptionToken();
      final Subscription subscription = new Subscription(filterSpec,
         partialUpdates,
         updateHandler,
         callbackObject,
         subscriptionToken,
         notifyHandlersExecutor,
         log,
         numberOfUpdatesDispatched);

      synchronized (this) {
         if (shutdown) {
            throw new IllegalStateException("Property Collector Manager is shutdown.");
         }

         subscriptionByToken.put(subscriptionToken, subscription);

         if (filterManager != null) {
            filterManager.addFilter(subscription);
         }
      }

      return subscriptionToken;
   }

   /**
    * An unknown or already removed token is only logged, so a repeated call just produces a
    * warning.
    */
   public synchronized void unsubscribe(String subscriptionToken) {
      if (subscriptionToken == null) {
         throw new IllegalArgumentException("Parameter not specified");
      }

      final Subscription subscription = subscriptionByToken.remove(subscriptionToken);
      if (subscription == null) {
         log.warn("No subscription for token " + subscriptionToken + " found");
         return;
      }

      // Marking first means any update that still reaches the subscription is not reported, and
      // process() removes the filter then; with no filter manager only the mark is applied.
      subscription.markForDelete();
      if (filterManager != null) {
         filterManager.removeFilter(subscription);
      }
   }

   /**
    * Completion callback for one attempt to create the session collector. The attempt counts as
    * current only while createPCFutureRef holds this instance, which is how cancellation reaches a
    * request already sent.
    */
   private class CreatePCFuture extends BlockingFuture<ManagedObjectReference> {
      final Client client;
      final String pcMoid;
      /**
       * The pending delayed retry whose callback is this future, kept so cancel() can withdraw it.
       */
      private final AtomicReference<Future<?>> scheduledFutureRef = new AtomicReference<>(null);

      private CreatePCFuture(Client client, String pcMoid) {
         this.client = client;
         this.pcMoid = pcMoid;
      }

      @Override
      public void set(ManagedObjectReference sessionPcRef) {
         // Holding the manager's monitor keeps the currency check and createFilterManager() from
         // interleaving with stop(), shutDown() or newConnection().
         synchronized (PropertyCollectorManager.this) {
            super.set(sessionPcRef);

            // A failed compare means stop(), shutDown() or a newer newConnection() replaced or
            // cleared the reference in the meantime.
            if (!createPCFutureRef.compareAndSet(this, null)) {
               // 'create PC' was cancelled while in progress. Destroy the session collector.
               log.info("'Create Property Collector' task was cancelled - destroying session collector.");
               destroyCollector(sessionPcRef);
               return;
            }

            createFilterManager(client, pcMoid, sessionPcRef);
         }
      }

      /**
       * Called when creating the property collector fails. Schedules a retry unless the task was cancelled.
       */
      @Override
      public void setException(Exception fault) {
         log.warn("Failed to create PropertyCollector.", fault);

         // The next attempt is installed before this one completes, so any later cancel through
         // createPCFutureRef reaches the retry.
         final CreatePCFuture nextCreateFuture = new CreatePCFuture(client, pcMoid);
         try {
            if (!createPCFutureRef.compareAndSet(this, nextCreateFuture)) {
               // Task was cancelled. Do not retry.
               log.info("'Create Property Collector' task was cancelled - will not retry.");
               return;
            }
         } finally {
            // Completes this attempt exceptionally whether or not a retry follows.
            super.setException(fault);
         }

         // Runs on filterManagerExecutor after 30000 ms and repeats the request against the same
         // pcMoid with nextCreateFuture as callback; a further failure repeats this cycle.
         final Future<?> scheduledFuture = filterManagerExecutor.schedule(() -> {
            PropertyCollector pc = client.createStub(PropertyCollector.class, pcMoid);
            pc.createPropertyCollector(nextCreateFuture);
         }, SESSION_PC_RECREATE_INTERVAL, TimeUnit.MILLISECONDS);

         // The retry may be cancelled between the compare above and this schedule, before any
         // scheduled future existed to cancel; setScheduledFuture() checks for that.
         nextCreateFuture.setScheduledFuture(scheduledFuture);
      }

      @Override
      public boolean cancel(boolean mayInterruptIfRunning) {
         super.cancel(mayInterruptIfRunning);

         // A retry already running is not interrupted. Returns true when no retry was pending or
         // it was withdrawn, whatever the base cancel returned.
         final Future<?> scheduledFuture = scheduledFutureRef.getAndSet(null);
         return (scheduledFuture == null || scheduledFuture.cancel(false));
      }

      private void setScheduledFuture(Future<?> scheduledFuture) {
         scheduledFutureRef.set(scheduledFuture);
         // If cancel() ran before the scheduled future was stored, it found nothing to cancel, so
         // the retry is cancelled here.
         if (createPCFutureRef.get() != this) {
            // race condition - cancel retry
            log.info("'Create Property Collector' task was cancelled - cancelling retry.");
            cancel(false);
         }
      }

      /**
       * The destroy result is not waited on.
       */
      private void destroyCollector(ManagedObjectReference pcRef) {
         final PropertyCollector pc = client.createStub(PropertyCollector.class, pcRef);
         pc.destroy(new BlockingFuture<>());
      }
   }

   /**
    * Replaces any current connection: stop() cancels a pending creation and stops the filter
    * manager, then the new attempt is registered before the request is sent. The remote call is
    * made outside the lock, and its callback takes the lock itself.
    */
   public final void newConnection(Client client, String propertyCollectorMoid) throws InterruptedException {
      Objects.requireNonNull(client, "client");
      Objects.requireNonNull(propertyCollectorMoid, "pcMoId");

      final CreatePCFuture createFuture;

      synchronized (this) {
         if (shutdown) {
            throw new IllegalStateException("Property Collector Manager is shutdown");
         }

         stop();

         createFuture = new CreatePCFuture(client, propertyCollectorMoid);
         createPCFutureRef.set(createFuture);
      }

      final PropertyCollector pc = client.createStub(PropertyCollector.class, propertyCollectorMoid);
      pc.createPropertyCollector(createFuture);
   }

   /**
    * Repeated calls return at once; afterwards subscribe() and newConnection() throw
    * IllegalStateException.
    */
   public synchronized void shutDown() {
      if (shutdown) {
         // Already shutdown. Nothing to do.
         return;
      }
      log.info("Shutting down 'waitForUpdates'");
      shutdown = true;

      // Stop session PropertyCollector creation, if in progress.
      final Future<?> createPCFuture = createPCFutureRef.getAndSet(null);
      // Clearing the reference first makes a creation callback waiting on the monitor treat itself
      // as cancelled.
      if (createPCFuture != null) {
         createPCFuture.cancel(false);
      }

      try {
         if (filterManager != null) {
            try {
               filterManager.stop();
            } catch (InterruptedException e) {
               // Restores the interrupt flag and rethrows unchecked, since shutDown() declares no
               // checked exceptions; the finally block still runs.
               Thread.currentThread().interrupt();
               throw new RuntimeException(e);
            }
         }
      } finally {
         filterManager = null;
         // Each subscription not yet marked for delete receives an error update saying the manager
         // is shut down.
         for (Subscription s : subscriptionByToken.values()) {
            s.onShutdown();
         }

         subscriptionByToken.clear();
      }
   }

   /**
    * Called only from a current CreatePCFuture's set(); the new manager gets a filter for every
    * subscription in the map.
    */
   private synchronized void createFilterManager(Client client, String defaultPcMoid, ManagedObjectReference sessionPcRef) {
      filterManager = new PCFilterManager(client, sessionPcRef, filterManagerExecutor, numberOfUpdatesReceived, log.getName()) {
         @Override
         void handlePCNotFound() {
            synchronized (PropertyCollectorManager.this) {
               if (PropertyCollectorManager.this.filterManager != this) {
                  return;
               }
               try {
                  // newConnection() re-enters the monitor held here and stops this very filter
                  // manager before starting a new creation.
                  newConnection(client, defaultPcMoid);
               } catch (InterruptedException ie) {
                  Thread.currentThread().interrupt();
                  PropertyCollectorManager.this.log.error("Interrupted while handling PropertyCollector not found");
               }
            }
         }
      };

      for (Subscription subscription : subscriptionByToken.values()) {
         filterManager.addFilter(subscription);
      }
   }

   /**
    * Subscriptions stay in the map and are registered again once the next newConnection()
    * succeeds. The field is cleared even if PCFilterManager.stop() throws.
    */
   public synchronized void stop() throws InterruptedException {
      // To stop session PropertyCollector creation if in progress.
      final Future<?> createPCFuture = createPCFutureRef.getAndSet(null);
      if (createPCFuture != null) {
         createPCFuture.cancel(false);
      }

      if (filterManager == null) {
         return;
      }

      log.info("Stopping 'waitForUpdates'");
      try {
         filterManager.stop();
      } finally {
         filterManager = null;
      }
   }

   public Stats getStats() {
      Stats stats = new Stats();
      // Counters are narrowed to int, so values past Integer.MAX_VALUE wrap; the two reads are
      // separate and may straddle an update.
      stats.numberOfUpdatesReceived = (int) numberOfUpdatesReceived.get();
      stats.numberOfUpdatesDispatched = (int) numberOfUpdatesDispatched.get();

      return stats;
   }

   public void resetStats() {
      // The two resets are separate, so an update between them can leave one counter nonzero.
      numberOfUpdatesReceived.set(0);
      numberOfUpdatesDispatched.set(0);
   }

   private String getNewSubscriptionToken() {
      return "PCM token-" + nextToken.getAndIncrement();
   }
}
