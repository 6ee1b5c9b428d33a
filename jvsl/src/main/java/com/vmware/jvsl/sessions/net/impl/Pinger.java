package com.vmware.jvsl.sessions.net.impl;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

/**
 * Runs doPing repeatedly on the scheduler, starting each ping interval milliseconds after the
 * previous one finished. pingTaskRef holds the future of the pending wait: null means never
 * started, STOPPED means stopped. Compare-and-set on it decides which caller may schedule the next
 * wait. start begins the cycle, reschedule replaces a pending wait with a fresh one, and stop ends
 * the cycle for good.
 */
public abstract class Pinger {

  /**
   * Shared completed marker. scheduleNext swaps only from the exact current value, so once this is
   * stored every later start, reschedule or chain step fails.
   */
  private static final CompletableFuture<Void> STOPPED = CompletableFuture.completedFuture(null);

  private final ScheduledExecutorService scheduler;
  private final long interval;
  private final Logger logger;
  private final AtomicReference<CompletableFuture<Void>> pingTaskRef = new AtomicReference<>();

  public Pinger(ScheduledExecutorService scheduler, long interval, Logger logger) {
    this.scheduler = scheduler;
    this.interval = interval;
    this.logger = logger;
  }

  @Override
  public abstract String toString();

  protected abstract CompletableFuture<Void> doPing();

  /**
   * Starts ping operation.
   * @return {@code true} if start scheduled the next ping operation, {@code false} if pinging was already started or
   *     stopped.
   */
  boolean start() {
    // Succeeds only from the never-started null state; after a previous start or a stop, the
    // compare-and-set fails.
    if (scheduleNext(null)) {
      logger.debug("{}:Starting.", this);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Resets the ping operation, such that it attempts a ping soon instead of waiting longer.
   */
  void reschedule() {
    if (start()) {
      return;
    }

    final CompletableFuture<Void> current = pingTaskRef.get();

    // Only a wait that is still pending can be cancelled. If it already finished, a ping is
    // running and its completion schedules the next one. The new wait lasts the full interval
    // counted from now; for example, with interval 30000 and a call 5000 ms into the wait, the
    // next ping runs 30000 ms after the call.
    if (current.cancel(false)) {
      scheduleNext(current);
    }
  }

  /**
   * Stops ping operation and used resources.
   */
  void stop() {
    logger.debug("{}:Stopping.", this);

    final CompletableFuture<Void> current = pingTaskRef.getAndSet(STOPPED);

    if (current != null) {
      current.cancel(false);
    }
  }

  /**
   * Schedules next ping operation after the supplied process completes (or cancels).
   * @param prev - The process that should complete before scheduling next ping operation.
   * @return True if the task was scheduled, false otherwise.
   */
  private boolean scheduleNext(CompletableFuture<Void> prev) {
    final CompletableFuture<Void> nextTask = new CompletableFuture<>();
    // Fails if a start, reschedule, chain step or stop changed the reference first, so at most one
    // wait is pending.
    if (!pingTaskRef.compareAndSet(prev, nextTask)) {
      return false;
    }

    final Future<?> scheduledTask = this.scheduler.schedule(() -> {
      // The wait was cancelled by reschedule or stop, but the timer still fired, so this run is
      // skipped.
      if (nextTask.isDone()) {
        // someone called reschedule, and the next task is already scheduled.
        return;
      }

      doPingInternal().whenComplete((unused, fault) -> { // the outcome of the ping is ignored here
        // complete fails if stop or reschedule cancelled this task while the ping ran; they have
        // already decided what comes next.
        if (nextTask.complete(null)) {
          if(scheduleNext(nextTask)) {
            logger.debug("{}:Scheduled next ping op.", this);
          }
        }
      });
    }, this.interval, TimeUnit.MILLISECONDS);

    // Any completion of nextTask, including cancel, also cancels the timer, so a stopped pinger
    // leaves no pending task.
    nextTask.whenComplete((unusedResult, unusedFault) -> scheduledTask.cancel(false));
    // If stop or reschedule cancelled nextTask between the compare-and-set and here, the method
    // reports that nothing was scheduled.
    return !nextTask.isCancelled();
  }

  private CompletableFuture<Void> doPingInternal() {
    return VmomiUtils.safeInvoke(this::doPing);
  }

}
