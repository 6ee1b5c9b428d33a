/*
 * Keeps one property-collector filter per FilterUpdateHandler and feeds that filter's updates to
 * its handler. A successful createFilter registers the filter and starts a single waitForUpdatesEx
 * poll loop. Retryable create failures are retried every minute, and the rest are reported to the
 * handler. Each poll response is split by filter: known filters go to their handler, updates for
 * filters whose create callback is still pending are cached and replayed, and orphaned filters are
 * destroyed. The object's monitor guards all of this state. Handler calls run outside it and are
 * counted, so stop() can wait for them.
 */
package com.vmware.jvsl.pcm;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.InvalidType;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.query.InvalidCollectorVersion;
import com.vmware.vim.binding.vmodl.query.InvalidProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Manages PC filters for a particular property collector manager. Manages creation, removal and update delivery
 * for filter that are created by this manager. Uses the {@link FilterUpdateHandler} interface
 * for update delivery to caller.</p>
 *
 */
abstract class PCFilterManager {
   /**
    * Callback side of one filter. It supplies the spec and partial-updates flag used on every
    * create attempt, receives each FilterUpdate, and is told once if creation fails for good.
    */
   interface FilterUpdateHandler {
      void process(PropertyCollector.FilterUpdate update, PCFilterManager filterManager);
      PropertyCollector.FilterSpec getFilterSpec();
      boolean isPartialUpdates();

      void createFilterFailed(Exception fault);
   }

   /**
    * <p>{@link Future} for handling filter creation result.</p>
    */
   private class FilterCreationFuture extends BlockingFuture<ManagedObjectReference> {
      private final FilterUpdateHandler filterHandler;
      private FilterCreationFuture(FilterUpdateHandler filterHandler) {
         this.filterHandler = filterHandler;
      }

      /**
       * Completes the future with the filter reference, then runs filterCreateSucceeded on the
       * same thread.
       */
      @Override
      public void set(ManagedObjectReference filterRef) {
         super.set(filterRef);
         filterCreateSucceeded(filterRef, filterHandler);
      }

      @Override
      public void setException(Exception fault) {
         super.setException(fault);
         filterCreateFailed(filterHandler, fault);
      }
   }

   /**
    * <p>{@link Future} for handling 'wait for updates' poll result.</p>
    */
   private class WaitForUpdatesFuture extends BlockingFuture<PropertyCollector.UpdateSet> {
      /**
       * Success and failure both end by scheduling the next poll, unless the manager is stopped or
       * no filter remains.
       */
      @Override
      public void set(PropertyCollector.UpdateSet updateSet) {
         super.set(updateSet);
         waitForUpdatesSucceeded(updateSet);
      }

      @Override
      public void setException(Exception fault) {
         super.setException(fault);
         waitForUpdatesFailed(fault);
      }
   }

   // Parameters for controlling the retry and poll strategy
   private final static long FILTER_RETRY_INTERVAL = 60000;
   /**
    * Delay in milliseconds before each waitForUpdatesEx call. It is counted from the end of the
    * previous round, including update delivery. FILTER_RETRY_INTERVAL is the 60-second delay
    * before a failed create is tried again.
    */
   private final static long POLL_INTERVAL = 1000;
   /**
    * Passed as maxWaitSeconds on every poll.
    */
   private final static int MAX_WAIT_PERIOD = 0;

   private final Logger logger;

   private final PropertyCollector propertyCollector;
   private final Client vmomiClient;
   private final ScheduledExecutorService scheduledExecutor;
   /**
    * Counter supplied by the caller. Each non-empty poll response raises it by the number of
    * FilterUpdate entries it holds.
    */
   private final AtomicLong numberOfUpdatesReceived;

   /**
    * Registered filters only. Being a BiMap, it holds each handler at most once. addFilter checks
    * this with containsValue, and removeFilter uses the inverse view to find a handler's filter.
    */
   private final BiMap<ManagedObjectReference, FilterUpdateHandler> handlerByFilter = HashBiMap.create();
   /**
    * Handlers whose create is pending, keyed by identity and mapped to the createFilter task or
    * the scheduled retry. An entry means the filter is still wanted. removeFilter and stopNoWait
    * drop entries, and the create callbacks take a missing entry as the signal to discard their
    * result.
    */
   private final Map<FilterUpdateHandler, Future<?>> filterCreateTaskByHandler = new IdentityHashMap<>();
   /**
    * Updates for filter references that have no handler yet. A poll can report a new filter before
    * its createFilter callback arrives, so these are kept only while some create is in flight.
    * Whenever the in-flight map becomes empty, the cache is cleared.
    */
   private final Map<ManagedObjectReference, Queue<PropertyCollector.FilterUpdate>> cachedUpdates = new HashMap<>();

   /**
    * Non-null while a poll is scheduled or running, or while the reschedule step after a delivery
    * round is pending. scheduleNextWaitForUpdates relies on this to keep at most one poll loop.
    */
   private Future<?> nextPollTask;
   /**
    * Version passed to each poll. It is taken from the last response and reset when the collector
    * reports InvalidCollectorVersion.
    */
   private String lastUpdateVersion = "";
   /**
    * Number of handler callbacks running outside the monitor. stop() waits until it reaches zero,
    * and every decrement that reaches zero after stopping calls notifyAll().
    */
   private int updateDeliveriesInProgress = 0;

   /**
    * Volatile so notifyHandler can check it between updates without taking the lock.
    */
   private volatile boolean stopped = false;

   public PCFilterManager(
         Client vmomiClient, ManagedObjectReference pcRef, ScheduledExecutorService scheduledExecutor,
         AtomicLong numberOfUpdatesReceived, String parentLoggerName)
   {
      this.vmomiClient = vmomiClient;
      this.scheduledExecutor = scheduledExecutor;
      this.numberOfUpdatesReceived = numberOfUpdatesReceived;

      propertyCollector = vmomiClient.createStub(PropertyCollector.class, pcRef);
      logger = LoggerFactory.getLogger(parentLoggerName + ".PCFilterManager");
   }

   /**
    * <p>Create a filter based on the specified filter handler.</p>
    *
    * @param filterHandler Filter handler to create filter for
    */
   synchronized void addFilter(FilterUpdateHandler filterHandler) {
      if (stopped) {
         throw new IllegalStateException("stopped");
      }

      if (handlerByFilter.containsValue(filterHandler)) {
         logger.trace("Filter already created for '{}'.", filterHandler);
         return;
      }

      // The task is both the create call and the in-flight marker. Because of putIfAbsent, a
      // second addFilter for a handler whose create is still pending sends no second createFilter.
      // The task runs at once, on this thread and under the lock.
      final FutureTask<Void> task = new FutureTask<>(() -> {
         logger.trace("Creating filter for '{}'", filterHandler);

         propertyCollector.createFilter(filterHandler.getFilterSpec(),
               filterHandler.isPartialUpdates(),
               new FilterCreationFuture(filterHandler));
         return null;
      });

      final Future<?> prev = filterCreateTaskByHandler.putIfAbsent(filterHandler, task);
      if (prev == null) {
         task.run();
      }
   }

   /**
    * Removes the filter for the specified filter handler. The actual removal will occur
    * asynchronously.
    *
    * @param filterHandler Filter handler for which the filter must be removed
    */
   synchronized void removeFilter(FilterUpdateHandler filterHandler) {
      logger.trace("Removing handler '{}'.", filterHandler);

      // Dropping the mapping means later poll updates for this filter are no longer delivered to
      // the handler.
      final ManagedObjectReference filterRef = handlerByFilter.inverse().remove(filterHandler);
      if (filterRef != null) {
         destroyFilter(filterRef);
      } else {
         final Future<?> createTask = filterCreateTaskByHandler.remove(filterHandler);
         if (createTask != null) {
            // cancel(false) stops a retry that has not started. A createFilter already sent still
            // completes; filterCreateSucceeded then finds no entry and destroys the new filter.
            createTask.cancel(false);
         }

         // Check to see if this is the last in-flight create task
         if (filterCreateTaskByHandler.isEmpty() && !cachedUpdates.isEmpty()) {
            logger.trace("No in-flight create tasks. Clearing cache.");
            cachedUpdates.clear();
         }
      }
   }

   private void destroyFilter(ManagedObjectReference filterRef) {
      logger.trace("Destroying filter '{}'", filterRef);

      // A new stub is created for each call, and the destroy is sent without waiting for its
      // outcome.
      final PropertyCollector.Filter filter =
            vmomiClient.createStub(PropertyCollector.Filter.class, filterRef);
      // Failures of the destroy call are not reported.
      filter.destroy(new BlockingFuture<Void>());
   }

   /**
    * Stops the filter manager.
    *
    * @throws InterruptedException Thread interrupted
    */
   synchronized void stop() throws InterruptedException{
      stopNoWait();

      // wait() releases the monitor, so delivering threads can re-enter to decrement the counter
      // and notify. The loop re-checks the count after every wake-up.
      while (updateDeliveriesInProgress > 0) {
         wait();
      }
   }

   /**
    * Stops the filter manager without waiting for pending update deliveries to complete.
    */
   synchronized void stopNoWait() {
      // Idempotent: a second call returns at once.
      if (stopped) {
         return;
      }

      logger.trace("Stopping filter manager for client '{}'.", vmomiClient);

      stopped = true;

      if (nextPollTask != null) {
         // cancel(false) does not interrupt a poll already running; that poll's
         // WaitForUpdatesFuture callback sees stopped and returns.
         nextPollTask.cancel(false);
         nextPollTask = null;
      }

      // Registered filters are destroyed before the maps are cleared. Pending creates are
      // cancelled, and any that still complete destroy their own filter in filterCreateSucceeded,
      // because stopped is set.
      for (ManagedObjectReference filterRef : handlerByFilter.keySet()) {
         destroyFilter(filterRef);
      }

      for (Future<?> createTask : filterCreateTaskByHandler.values()) {
         createTask.cancel(false);
      }

      handlerByFilter.clear();
      cachedUpdates.clear();
      filterCreateTaskByHandler.clear();
   }

   /**
    * Loops until the cache holds nothing more for this filter, delivering outside the lock each
    * time. Example: an earlier poll cached two updates for the new filter. Pass one removes and
    * delivers them with the counter raised by one. A poll during that delivery caches a third
    * update, which pass two delivers. Pass three finds none and registers the handler. Until
    * registration, polls keep caching, so cached updates always reach the handler before newer
    * ones.
    */
   private void filterCreateSucceeded(ManagedObjectReference filterRef, FilterUpdateHandler filterHandler) {
      logger.trace("Filter '{}' created for '{}'.", filterRef, filterHandler);

      Queue<PropertyCollector.FilterUpdate> updates = null;

      do {
         synchronized (this) {
            // The decrement happens only on passes that follow a delivery, balancing the increment
            // below.
            if (updates != null && --updateDeliveriesInProgress == 0 && stopped) {
               notifyAll();
            }
            if (stopped || filterCreateTaskByHandler.get(filterHandler) == null) {
               // We raced with stopNoWait() or removeFilter()
               destroyFilter(filterRef);
               return;
            } else {
               updates = cachedUpdates.remove(filterRef);
               if (updates == null) {
                  filterCreateTaskByHandler.remove(filterHandler);
                  handlerByFilter.put(filterRef, filterHandler);

                  // Check to see if this is the last in-flight create task and clear the cache.
                  if (filterCreateTaskByHandler.isEmpty() && !cachedUpdates.isEmpty()) {
                     logger.trace("No in-flight create tasks. Clearing cache.");
                     cachedUpdates.clear();
                  }

                  // A non-null task may be the pending reschedule step of a delivery round, which
                  // starts the next poll itself.
                  if (nextPollTask == null) {
                     // No outstanding wait-for-updates request. Start one.
                     logger.trace("Starting wait-for-updates poll.");
                     scheduleNextWaitForUpdates();
                  } // else, the updates will be delivered by the next wait-for-updates response
                  return;
               } else {
                  updateDeliveriesInProgress++;
               }
            }
         }
         // Deliver the cached updates
         notifyHandler(filterHandler, updates);
      } while (updates != null);
   }

   private void notifyHandler(FilterUpdateHandler filterHandler, Collection<PropertyCollector.FilterUpdate> updates) {
      for (PropertyCollector.FilterUpdate update : updates) {
         // Checked before each update, so stop() ends a batch early.
         if (stopped) {
            return;
         }
         try {
            filterHandler.process(update, this);
         } catch (Exception exc) {
            logger.warn("Filter handler '{}' failed to process update '{}'.", filterHandler, update, exc);
         }
      }
   }

   private void filterCreateFailed(FilterUpdateHandler filterHandler, Exception exc) {
      logger.warn("Failed to create filter for handler '{}'", filterHandler, exc);

      boolean isUnretryableError = isUnretryableError(exc);

      synchronized (this) {
         // A missing entry means removeFilter or stopNoWait already dropped this handler, so the
         // failure is ignored.
         if (stopped || filterCreateTaskByHandler.remove(filterHandler) == null) {
             // We raced with stopNoWait() or removeFilter()
            return;
         }

         // Check to see if this is the last in-flight create task and clear the cache.
         if (filterCreateTaskByHandler.isEmpty() && !cachedUpdates.isEmpty()) {
            logger.trace("No in-flight create tasks. Clearing cache.");
            cachedUpdates.clear();
         }

         if (!isUnretryableError) {
            // Schedule the filter create task for the next interval
            final Future<?> retryTask = scheduledExecutor.schedule(
                  () -> propertyCollector.createFilter(
                        filterHandler.getFilterSpec(),
                        filterHandler.isPartialUpdates(), new FilterCreationFuture(filterHandler)), FILTER_RETRY_INTERVAL,
                  TimeUnit.MILLISECONDS);

            filterCreateTaskByHandler.put(filterHandler, retryTask);

            return;
         }

         // The final failure callback counts as a delivery, so stop() waits for it as well.
         updateDeliveriesInProgress++;
      }

      logger.error("Unable to create filter for '{}'. Will not retry.", filterHandler, exc);

      try {
         filterHandler.createFilterFailed(exc);
      } catch (Exception handlerExc) {
         logger.error("Handler '{}' failed.", filterHandler, handlerExc);
      } finally {
         synchronized (this) {
            if (--updateDeliveriesInProgress == 0 && stopped) {
               notifyAll();
            }
         }
      }
   }

   /**
    * Returns true if the error is unretryable. Override this method to customize for retry behavior.
    *
    * @param exc the filter creation error
    * @return true if the filter creation must not be retried, false if it should be retried
    */
   boolean isUnretryableError(Exception exc) {
      // Only these three fault types end retrying; any other exception leads to another attempt.
      return exc instanceof InvalidArgument
            || exc instanceof InvalidProperty
            || exc instanceof InvalidType;
   }

   private synchronized void scheduleNextWaitForUpdates() {
      // Throws if a poll is already pending, so every caller clears nextPollTask first.
      if (nextPollTask != null) {
         final RuntimeException illegalState = new IllegalStateException("existing poll task");
         logger.error("Next poll task already scheduled.", illegalState);
         throw illegalState;
      } else if (stopped || handlerByFilter.isEmpty()) {
         logger.trace("Will not schedule a wait-for-updates poll.");
         return;
      }

      // Read now, under the lock, so the poll uses the version current when it was scheduled.
      final String version = lastUpdateVersion;
      nextPollTask = scheduledExecutor.schedule(
            () -> {
               final PropertyCollector.WaitOptions opts = new PropertyCollector.WaitOptions();
               opts.setMaxWaitSeconds(MAX_WAIT_PERIOD);
               propertyCollector.waitForUpdatesEx(version, opts, new WaitForUpdatesFuture());
            }, POLL_INTERVAL, TimeUnit.MILLISECONDS);
   }

   /**
    * Sorts one poll response. Example: three filter updates arrive, two for registered handler A
    * and one for an unknown filter while a create is pending. Two delivery runnables are queued,
    * the counter rises by two, and the third update is cached. Deliveries run after the lock is
    * released, and the next poll is scheduled only after they finish.
    */
   private void waitForUpdatesSucceeded(PropertyCollector.UpdateSet updateSet) {
      List<Runnable> handlersToNotify = null;
      final FutureTask<Void> scheduleNextPollTask;
      synchronized (this) {
         if (stopped) {
            return;
         }
         // Cleared first, so scheduleNextWaitForUpdates does not take the finished poll for a
         // pending one.
         nextPollTask = null;

         // A null set carries no updates and leaves the version unchanged.
         if (updateSet != null) {
            logger.trace("wait-for-updates poll succeeded: '{}'", updateSet);

            lastUpdateVersion = updateSet.getVersion();
            final PropertyCollector.FilterUpdate[] filterUpdates = updateSet.getFilterSet();
            if (filterUpdates != null && filterUpdates.length > 0) {
               numberOfUpdatesReceived.addAndGet(filterUpdates.length);

               for (PropertyCollector.FilterUpdate update : filterUpdates) {
                  FilterUpdateHandler handler = handlerByFilter.get(update.getFilter());
                  if (handler == null) {
                     // With no create pending, nothing can claim this filter later, so it is
                     // destroyed on the server.
                     if (filterCreateTaskByHandler.isEmpty()) {
                        // This is not an update for a 'in-flight' create task, and we have no handler for this update.
                        // Destroy the filter.
                        destroyFilter(update.getFilter());
                     } else {
                        logger.trace("No handler found for filter '{}. Adding updates to cache.'", update.getFilter());

                        final Queue<PropertyCollector.FilterUpdate> cache = cachedUpdates.computeIfAbsent(update.getFilter(), filterRef -> new ArrayDeque<>());
                        cache.add(update);
                     }
                  } else {
                     if (handlersToNotify == null) {
                        handlersToNotify = new ArrayList<>();
                     }
                     handlersToNotify.add(() -> notifyHandler(handler, Collections.singletonList(update)));
                     updateDeliveriesInProgress++;
                  }
               }
            }
         }

         // Check to see if this is the last in-flight create task and clear the cache.
         if (filterCreateTaskByHandler.isEmpty() && !cachedUpdates.isEmpty()) {
            logger.trace("No in-flight create tasks. Clearing cache.");
            cachedUpdates.clear();
         }

         // With no registered filters, polling stops. filterCreateSucceeded restarts it later,
         // because nextPollTask is then null.
         if (handlerByFilter.isEmpty()) {
            logger.trace("No active filters. Will not schedule a wait-for-updates poll.");
            return;
         }

         if (handlersToNotify == null) {
            // No update handlers to notify. Go ahead and schedule the next wfu requst.

            scheduleNextWaitForUpdates();
            return;
         }

         // Schedule the next wfu after we have delivered all the updates.
         scheduleNextPollTask = new FutureTask<>(() -> {
            synchronized (this) {
               // Cleared first because nextPollTask points at this very task, which
               // scheduleNextWaitForUpdates would otherwise reject.
               nextPollTask = null;

               scheduleNextWaitForUpdates();
            }
         }, null);

         // Set this task now so that stopNoWait() can cancel it if needed
         nextPollTask = scheduleNextPollTask;
      }

      // Deliver the updates
      handlersToNotify.forEach(Runnable::run);

      synchronized (this) {
         // If stopNoWait cancelled the reschedule task during delivery, run() does nothing, so no
         // poll follows after stopping.
         updateDeliveriesInProgress -= handlersToNotify.size();
         if (updateDeliveriesInProgress == 0 && stopped) {
            notifyAll();
         } else {
            scheduleNextPollTask.run();
         }
      }
   }

   private void waitForUpdatesFailed(Exception exc) {
      logger.warn("'WaitForUpdates' for '{}' failed.", propertyCollector, exc);

      // A missing collector ends polling: nextPollTask stays set, so no later path schedules
      // another poll. What happens next is left to handlePCNotFound.
      if (exc instanceof ManagedObjectNotFound) {
         handlePCNotFound();

         return;
      }

      synchronized (this) {
         if (exc instanceof InvalidCollectorVersion) {
            // Reset the last update version
            logger.warn("Resetting PC updates version");
            // The next poll then starts again from the reset version.
            lastUpdateVersion = "";
         }
         nextPollTask = null;

         // Other failures are retried after POLL_INTERVAL. scheduleNextWaitForUpdates schedules
         // nothing once the manager is stopped.
         scheduleNextWaitForUpdates();
      }
   }

   /**
    * Called without the lock when the collector itself is reported missing.
    */
   abstract void handlePCNotFound();
}
