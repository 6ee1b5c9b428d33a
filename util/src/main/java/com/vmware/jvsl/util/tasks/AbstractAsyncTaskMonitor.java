/*
 * Turns a stream of task info snapshots for one remote task into a single CompletableFuture
 * result. Subclasses begin and end watching in doStart and doStop, feed snapshots through
 * pushUpdate or failures through pushError, and decide completion in tryComplete. Each snapshot
 * reaches the progress monitor strictly after the previous one, and its completion check follows.
 * Once the result future is done, queued snapshots are dropped and doStop runs.
 */
package com.vmware.jvsl.util.tasks;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAsyncTaskMonitor<Result, TaskInfo> {
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractAsyncTaskMonitor.class);

	/**
	 * Used when no monitor is given; it acknowledges every update at once with an already
	 * completed future, so the chain never waits.
	 */
	private static final AsyncProgressMonitor EMPTY = new AsyncProgressMonitor() {
		
		final CompletableFuture<Void> COMPLETED = CompletableFuture.completedFuture(null);
		
		@Override
		public CompletableFuture<Void> taskUpdated(ManagedObjectReference taskRef, Object taskInfo) {			
			return COMPLETED;
		}
	};
	
	protected final ManagedObjectReference taskRef;
	private final CompletableFuture<Result> resultFuture = new CompletableFuture<>();
	private final AtomicBoolean started = new AtomicBoolean(false);
	private final ProgressNotifier progressNotifier;
	
	protected AbstractAsyncTaskMonitor(ManagedObjectReference taskRef, AsyncProgressMonitor<TaskInfo> progressMonitor) {
		this.taskRef = Objects.requireNonNull(taskRef, "taskRef"); 
		this.progressNotifier = new ProgressNotifier(progressMonitor == null ? EMPTY : progressMonitor);
	}
	
	public final CompletableFuture<Result> startMonitorTask() {
		// getAndSet checks and marks in one atomic step, so doStart runs at most once and every
		// later call gets the same future.
		if (!started.getAndSet(true)) {
			try {
				LOGGER.debug("Start monitoring task {}", taskRef);
				doStart();
				// Registered after doStart, so it runs at once if the future is already done. A
				// caller's cancel of the returned future also lands here, stopping notifications
				// and calling doStop.
				resultFuture.whenComplete((ignoredResult, fault) -> {
					if (fault instanceof CancellationException) {
						LOGGER.debug("Monitoring of task '{}' is cancelled.", taskRef);
					} else if (fault == null) {
						LOGGER.debug("Task '{}' completed successfully.", taskRef);
					}
					handleResultComplete();
					try {
						doStop();
					} catch(Throwable stopFault) {
						// Only logged, because the result is already settled by now.
						LOGGER.error("Failed to stop monitoring task {}", taskRef, stopFault);
					}
				});
			} catch (Throwable t) {
				// If doStart throws, the callback above is never registered, so doStop is not
				// called.
				pushError(t);
			}
		}
		return resultFuture;
	}
	
	private void handleResultComplete() {
		progressNotifier.stop();
	}
	
	protected final void pushUpdate(TaskInfo ti) {
		// Snapshots arriving after completion never reach the monitor.
		if (resultFuture.isDone()) {
			LOGGER.debug("Task monitoring for {} is complete. Ignoring update {}", taskRef, ti);
			return;
		}
		LOGGER.debug("Received update for task {}: {}.", taskRef, ti);
		progressNotifier.notify(ti);
	}
	
	protected final void pushError(Throwable t) {
		LOGGER.error("Monitoring task {} completed with error.", taskRef, t);
		resultFuture.completeExceptionally(t);
	}
	
	protected boolean isStopped() {
		return resultFuture.isDone();
	}	
	
	protected abstract void doStart();
	
	protected abstract void doStop();
	
	protected abstract void tryComplete(TaskInfo ti, Consumer<Result> resultConsumer, Consumer<Throwable> errorConsumer);	
	
	/**
	 * This class ensures that monitor progress methods will be called serially for a single task monitor.
	 * It is needed beacause progress monitors can return future that completes asynchroniously
	 *
	 */
	private class ProgressNotifier {
		private final AsyncProgressMonitor<TaskInfo> progressMonitor;
		/**
		 * Volatile because stop reads it from whichever thread completes the result.
		 */
		volatile CompletableFuture<Void> currentlyExecuting = CompletableFuture.completedFuture(null);
		/**
		 * Tail of the queue; it is read and replaced only under the lock in notify.
		 */
		CompletableFuture<Void> lastInQueue = CompletableFuture.completedFuture(null);
		
		ProgressNotifier(AsyncProgressMonitor<TaskInfo> progressMonitor) {
			this.progressMonitor = Objects.requireNonNull(progressMonitor, "progressMonitor");
		}

		void notify(TaskInfo taskInfo) {
			final CompletableFuture<Void> next = new CompletableFuture<>();		
			CompletableFuture<Void> previous;
			// Swapping the tail under the lock links each snapshot behind the one before it. For
			// snapshots A then B, B waits on A's next, which completes only after A's monitor call
			// and completion check finish and A is not final.
			synchronized(this) {
				previous = lastInQueue;
				lastInQueue = next;
			}			
			
			// If an earlier step finished the task or returned early, its next is never completed,
			// so later snapshots stay parked.
			previous.whenComplete((ignored, ignoredErr) -> {
				advance(taskInfo, next);
			});					
		}
		
		void stop() {
			currentlyExecuting.cancel(false);
		}
		
		void advance(TaskInfo taskInfo, CompletableFuture<Void> next) {				
			if (!started.get()) {
				throw new IllegalStateException("Not started.");
			}
			
			if (resultFuture.isDone()) {
				LOGGER.debug("Result future is complete. Will not process update '{}'", taskInfo);
				return;
			}
			
			final CompletableFuture<Void> invocation = invokeMonitor(progressMonitor, taskRef, taskInfo);
			currentlyExecuting = invocation;
			
			// The result may have finished during the monitor call, after stop read the older
			// future, so this invocation is cancelled here.
			if (resultFuture.isDone()) {
				invocation.cancel(false);
				return;
			}
			
			// A failing monitor is only logged; the completion check still runs.
			invocation.whenComplete((ignored, err) -> {
				if (err != null) {
					LOGGER.warn("{} failed to process task info update {}", progressMonitor, taskInfo, err);
				}
				
				if (checkForCompletion(taskInfo)) {
					LOGGER.info("Task '{}' is completed.", taskRef);
				} else {
					next.complete(null);
				}
			});
		}
		
		private boolean checkForCompletion(TaskInfo ti) {
			try {
				// The consumers let tryComplete settle the result; isDone then tells whether to
				// release the next snapshot.
				tryComplete(ti, resultFuture::complete, resultFuture::completeExceptionally);
				return resultFuture.isDone();
			} catch(Throwable t) {				
				LOGGER.error("Failed to check for completion - info {}", ti, t);
				pushError(t);
				return true;
			}
		}		
	}
	
	private CompletableFuture<Void> invokeMonitor(AsyncProgressMonitor<TaskInfo> monitor, ManagedObjectReference taskRef, TaskInfo taskInfo) {
		CompletableFuture<Void> result;
		try {
			result = monitor.taskUpdated(taskRef, taskInfo);
			// A null return becomes an exception, caught below, so advance always gets a future.
			Objects.requireNonNull(result, monitor + " returned null for task info " + taskInfo);
		} catch(Throwable t) {
			LOGGER.warn("Task monitor {} failed to process task info update {}.", monitor, taskInfo, t);
			result = new CompletableFuture<>();
			result.completeExceptionally(t);
		}
		return result;
	}		
}
