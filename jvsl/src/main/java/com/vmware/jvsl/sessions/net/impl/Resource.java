/*
 * Counts the users of a wrapped resource and stops it only once it is both marked shut down and no
 * longer in use. usageCount tracks acquire and release pairs. shutdownCause keeps the first
 * shutdown reason and makes new acquires fail. stopped ensures stopResource runs once, even when
 * shutdown, the last release and a failing acquire race to trigger it.
 */
package com.vmware.jvsl.sessions.net.impl;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Defines usage (acquire/release) and shutdown/stop semantics of a resource.
 *
 * <p>This wrapper ensures that the resource is not stopped while other entities/threads are using the resource.
 * This wrapper does not control which entity has access to the underlying resource, its sole purpose is to count
 * usages and to know when it is safe to stop the underlying resource.
 *
 * <p>The resource can be marked as shutdown a maximum of one time and is stopped at most once.
 *
 * @param <T> Type of the underlying resource.
 * @param <E> Type of exception to be thrown if the resource was stopped.
 */
public abstract class Resource<T, E extends Exception> {
   protected final T resource;

   private final AtomicInteger usageCount = new AtomicInteger(0);
   private final AtomicReference<Throwable> shutdownCause = new AtomicReference<>(null);

   protected Resource(T resource) {
      this.resource = resource;
   }

   /**
    * Acquire access to the underlying resource.
    *
    * @throws E When the resource was shut down.
    */
   public void acquire() throws E {
      // Incrementing before reading shutdownCause closes the race with shutdown. Either shutdown
      // sees this usage and leaves the stop to a release, or this call sees the cause and backs
      // out.
      usageCount.incrementAndGet();

      Throwable cause = shutdownCause.get();
      if (cause != null) {
         // we must decrement the "failed" acquire
         if (usageCount.decrementAndGet() == 0) {
            // Reaching zero here means a concurrent shutdown saw this temporary usage and deferred
            // the stop. For example, this call raises the count to 1, shutdown sees 1 and waits,
            // the back-out gives 0, so the stop happens here.
            stopResourceInternal();
         }
         throw createShutdownCause(resource, cause);
      }
   }

   /**
    * Releases the resource.
    *
    * Must be invoked exactly once for every successful call to {@link #acquire()}.
    */
   public void release() {
      // Both conditions are needed. Checking the cause after the decrement catches a shutdown that
      // saw this usage and deferred the stop to here.
      if (usageCount.decrementAndGet() == 0 && shutdownCause.get() != null) {
         stopResourceInternal();
      }
   }

   /**
    * Marks resource shutdown. Subsequent {@link #acquire()} calls fail immediately, subsequent
    * {@link #shutdown(Throwable)} calls are ignored. The resource is stopped right away only if it is not in use,
    * otherwise once the last usage is released.
    *
    * @param ex The exception that wraps the cause for the reason why the resource is shutdown. This exception is to be
    *           returned to other entities that are not currently using the wrapped resource and attempt to acquire
    *           access to it.
    */
   public void shutdown(Throwable ex) {
      Objects.requireNonNull(ex, "shutdownCause");

      // Only the first cause is kept, so acquire and getShutdownCause always report the first
      // shutdown reason.
      if (shutdownCause.compareAndSet(null, ex)) {
         if (usageCount.get() == 0) {
            stopResourceInternal();
         }
      }
   }

   public E getShutdownCause() {
      Throwable cause = shutdownCause.get();
      if (cause == null) {
         // Calling this before shutdown is a usage error, reported as IllegalArgumentException.
         throw new IllegalArgumentException("not shutdown.");
      }

      return createShutdownCause(resource, cause);
   }

   /**
    * Creates the exception that represents the cause of resource shutdown. Used as an implementation for
    * {@link #getShutdownCause()} and {@link #acquire()}.
    */
   protected abstract E createShutdownCause(T resource, Throwable shutdownCause);

   /**
    * Method implemented by callers to stop the resource. This is invoked once access to the resource is not shared by
    * any other entity/thread/API at the same time.
    */
   protected abstract void stopResource(T resource);

   private final AtomicBoolean stopped = new AtomicBoolean(false);

   /**
    * Ensures that {@link #stopResource(Object)} can be executed only once.
    */
   private void stopResourceInternal() {
      // getAndSet lets exactly one of the racing callers through to stopResource.
      if (stopped.getAndSet(true)) {
         // already stopped
         return;
      }

      stopResource(resource);
   }
}
