/*
 * Keeps one VMODL2 connection alive through a not_started, started, stopped lifecycle, with a
 * ReentrantLock guarding the state, monitors, last event, backoff progress and the pending retry
 * future. start asks the base class to connect. Failures schedule retries on the scheduler with
 * exponential backoff, while success resets the backoff and dispatches a ConnectedEvent. The
 * interceptor's onDisconnected and onSessionBroken callbacks shut the client down, expose a failed
 * future through getClient and schedule a replacement; a broken session retries immediately and
 * passes the replacement to its exception. Monitors get events through per-monitor notifiers, and
 * a new subscriber is replayed the last event.
 */
package com.vmware.jvsl.sessions.net.impl;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.vmware.jvsl.sessions.net.VmomiConnectionContext;
import com.vmware.jvsl.sessions.net.VmomiConnectionMonitor;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.springframework.util.backoff.BackOff;
import org.springframework.util.backoff.BackOffExecution;
import org.springframework.util.backoff.ExponentialBackOff;

/**
 * Connection to a VMODL2 based service.
 * <p>
 * A connection provides lifecycle management and auto-reconnect capabilities
 * to maintain the VMODL2 connection. A new {@link VmomiConnection} is in
 * {@code not started} state. To use, call the {@code start()} method followed
 * by {@link #subscribe(VmomiConnectionMonitor)}.
 * Default notification executor is set by the constructor.
 * </p>
 * A started connection keeps retrying to connect to a VMODL2 service with an
 * exponential backoff.
 * <p>
 * Calling {@code stop()} on a connection that is in {@code stopped} state
 * is a no-op.
 * </p>
 */
public abstract class VmomiConnection<S extends VmomiConnectionContext>
    extends VmomiConnectionBase<S>
{
    /**
     * Current lifecycle state.
     */
    enum LifecycleState { not_started, started, stopped }

    //
    // Configuration.
    private static final long INITIAL_INTERVAL = 20000L; // 20 seconds
    /**
     * Together with INITIAL_INTERVAL, retries start at 20000 ms and, with Spring's default
     * multiplier of 1.5, go 30000, 45000, 67500, 101250 ms, then stay capped at 120000 ms.
     */
    private static final long MAX_INTERVAL = 120000L; // 2 minutes
    /**
     * One BackOff is shared by all connections; each connection's own progress lives in
     * backOffExecution.
     */
    private static final BackOff BACK_OFF = createBackOff();

    private final Executor defaultNotifyExecutor;

    // Protects fields below.
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Maps each monitor to its notifier; subscribe refuses a monitor that is already a key.
     */
    private final BiMap<VmomiConnectionMonitor<S>, ConnectionEventNotifier<S>> notifierMap =
        HashBiMap.create();
    private LifecycleState state = LifecycleState.not_started;
    /**
     * Replayed to monitors that subscribe later, so they learn the current connected or
     * disconnected status.
     */
    private VmomiConnectionEvents.ConnectionEvent<S> lastEvent;
    /**
     * Null means the next failure restarts the sequence at the initial interval; it is cleared
     * after every successful connect.
     */
    private BackOffExecution backOffExecution;
    // VmomiConnectionBase.getClient will return this future.
    private volatile CompletableFuture<VlsiClient> vlsiClientFuture;
    // next vlsiClientFuture if session is broken or server disconnects.
    private CompletableFuture<VlsiClient> nextVlsiClientFuture;

    /**
     * Constructs a {@code VmomiConnection} object.
     *
     * @param baseLogger The logger for this connection.
     * @param scheduler Scheduler used for reconnect attempts.
     * @param defaultNotifyExecutor Default executor used for notifying
     *     monitors.
     */
    protected VmomiConnection(
        Logger baseLogger,
        ScheduledExecutorService scheduler,
        Executor defaultNotifyExecutor)
    {
        super(baseLogger, scheduler);
        this.defaultNotifyExecutor = Objects.requireNonNull(
            defaultNotifyExecutor, "defaultNotifyExecutor");
    }

    /**
     * Starts the lifecycle of the VMODL2 connection.
     *
     * @throws IllegalStateException if already stopped.
     */
    public void start() {
        CompletableFuture<VlsiClient> clientFuture;
        lock.lock();
        try {
            if (state == LifecycleState.started) {
                // A second start on a started connection does nothing, while a stopped connection
                // can never be restarted.
                return;
            }
            if (state == LifecycleState.stopped) {
                throw new IllegalStateException("stopped");
            }

            state = LifecycleState.started;
            vlsiClientFuture = clientFuture = new CompletableFuture<>();
        } finally {
            lock.unlock();
        }
        logger.info("Starting connection to {}.", this);
        // The future is completed through start(CompletableFuture), the same call that scheduled
        // retries make.
        start(clientFuture);
        clientFuture.whenComplete((client, err) -> {
            lock.lock();
            try {
                // The outcome may arrive after stop, in which case it is ignored and no retry is
                // scheduled.
                if (state != LifecycleState.started) {
                    return;
                }
                if (err!=null) {
                    logger.warn("Failed to connect to {}.", this, err);
                    dispatchEvent(new VmomiConnectionEvents.DisconnectedEvent<S>(this, err));
                    // After the first failed connect, monitors see a DisconnectedEvent and the
                    // retry waits the initial 20000 ms.
                    scheduleCreateClientTask(getNextBackoffInterval());
                } else {
                    logger.info("Connected to {}.", this);
                    // Reset the backoff execution for next disconnect.
                    backOffExecution = null;
                    dispatchEvent(new VmomiConnectionEvents.ConnectedEvent<S>(
                        this, (S) client.context));
                }
            } finally {
                lock.unlock();
            }
        });
    }

    private void scheduleCreateClientTask(long timeoutMillis) {
        // The caller must hold the lock and the connection must be started; checkStarted throws
        // otherwise.
        checkStarted();
        logger.info("Scheduling retry after {} milliseconds for {}.", timeoutMillis, this);
        final CompletableFuture<VlsiClient> clientFuture;
        nextVlsiClientFuture = clientFuture = new CompletableFuture<>();
        final Future<?> retryTask = scheduler.schedule(
            () -> start(clientFuture),
            timeoutMillis,
            TimeUnit.MILLISECONDS);
        clientFuture.whenComplete((client, err) -> {
            // If clientFuture finished some other way, for example cancelled by stop, this keeps
            // the scheduled attempt from running; cancelling a task that has already run has no
            // effect.
            retryTask.cancel(false);
            lock.lock();
            try {
                if (state != LifecycleState.started) {
                    return;
                }
                // Only when a retry finishes does its future become the one getClient returns;
                // until then callers get the failed future set by the disconnect handlers.
                this.vlsiClientFuture = clientFuture;
                nextVlsiClientFuture = null;
                if (err!=null) {
                    logger.warn("Retry connecting to '{}' failed: ", this, err);
                    // The next attempt is scheduled with a longer interval while the lock is still
                    // held, which works because the lock is reentrant.
                    scheduleCreateClientTask(getNextBackoffInterval());
                } else {
                    logger.info("Connected to {}.", this);
                    // Reset the backoff execution for next disconnect.
                    backOffExecution = null;
                    dispatchEvent(new VmomiConnectionEvents.ConnectedEvent<S>(this, (S) client.context));
                }
            } finally {
                lock.unlock();
            }
        });
    }

    /**
     * Tries to stop the VMODL2 connection.
     */
     public void stop() {
        CompletableFuture<VlsiClient> clientFuture;
        lock.lock();
        try {
            if (state == LifecycleState.stopped) {
                return;
            }
            // A connection that never started moves straight to stopped, with no event and no
            // client to shut down.
            if (state == LifecycleState.not_started) {
                state = LifecycleState.stopped;
                return;
            }

            clientFuture = vlsiClientFuture;
            if (nextVlsiClientFuture != null) {
                // A pending retry is preferred, because it is the client future that may still be
                // in progress.
                clientFuture = nextVlsiClientFuture;
            }
            nextVlsiClientFuture = null;
            vlsiClientFuture = null;
            // Dispatched before the finally block sets stopped, because dispatchEvent requires the
            // started state.
            dispatchEvent(new VmomiConnectionEvents.StoppedEvent<S>(this));
            // The removed notifiers are still stopped by dispatchEvent once they have delivered
            // the StoppedEvent.
            notifierMap.clear();
        } finally {
            state = LifecycleState.stopped;
            lock.unlock();
        }
        logger.info("Stopping connection to {}.", this);
        // cancel succeeds only if no client was produced yet; the cancellation also reaches the
        // completion callbacks, which then see the stopped state.
        if (clientFuture.cancel(false)) {
            // pending future cancelled.
            return;
        }

        clientFuture.whenComplete((client, err) -> {
            if (err!=null) {
                // failure, nothing to do.
                return;
            }
            // A client that already connected is shut down so its resources are not left open.
            client.startShutdown(new RuntimeException("Connection to '" + this + "' is stopped."));
        });

    }

    /**
     * Adds a {@code VmomiConnectionMonitor} for the connection with the
     * default notification executor set by the constructor.
     *
     * @param monitor Non-null {@link VmomiConnectionMonitor}.
     * @throws IllegalArgumentException if the monitor is already subscribed.
     *
     * @see VmomiConnectionMonitor
     */
    public void subscribe(final VmomiConnectionMonitor<S> monitor) {
        subscribe(monitor, defaultNotifyExecutor);
    }

    /**
     * Similar to {@code subscribe(VmomiConnectionMonitor)} but using
     * the given executor for notifying events.
     */
    public void subscribe(
        final VmomiConnectionMonitor<S> monitor,
        Executor notifyExecutor)
    {
        Objects.requireNonNull(monitor, "Connection monitor cannot be null");
        lock.lock();
        try {
            // Subscribing is allowed only while started, and it throws IllegalStateException both
            // before start and after stop.
            checkStarted();
            if (notifierMap.containsKey(monitor)) {
                throw new IllegalArgumentException(
                    "Monitor " + monitor + " already subscribed.");
            }
            ConnectionEventNotifier<S> notifier =
                new ConnectionEventNotifier<>(monitor, notifyExecutor);
            notifierMap.put(monitor, notifier);
            if (lastEvent != null) {
                // The newcomer immediately receives the latest event, for example a
                // ConnectedEvent, instead of waiting for the next change.
                notifier.notify(lastEvent);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes the given connection monitor from this connection. It
     * is NOP if the monitor does not exist.
     *
     * @param monitor Non-null {@link VmomiConnectionMonitor}.
     */
    public void unsubscribe(VmomiConnectionMonitor<S> monitor) {
        Objects.requireNonNull(monitor, "Connection monitor cannot be null");
        ConnectionEventNotifier<S> notifier;
        lock.lock();
        try {
            // Only the removal needs the lock; stopping the notifier happens after the lock is
            // released.
            notifier = notifierMap.remove(monitor);
        } finally {
            lock.unlock();
        }
        if (notifier != null) {
            notifier.stop();
        }
    }

    //
    // VmomiConnectionBase implementation.
    //

    /**
     * Returns the current client future, or null if the connection
     * is not started or is stopped.
     */
    @Override
    protected final CompletableFuture<VlsiClient> getClient() {
        // Read without the lock, which is why the field is volatile; after a disconnect this is a
        // failed future until a retry succeeds.
        return vlsiClientFuture;
    }

    //
    // Private utility methods.
    //

    /**
     * Dispatches the given connection state event to all the registered monitors.
     * @param event  Event to send. If it is a stop event, each notifier is
     *      stopped after it has been notified.
     */
    void dispatchEvent(VmomiConnectionEvents.ConnectionEvent<S> event) {
        checkStarted();

        // Recorded before notifying, so a monitor that subscribes later gets this same event
        // replayed.
        lastEvent = event;
        boolean isStop = event instanceof VmomiConnectionEvents.StoppedEvent;
        new ArrayList<>(notifierMap.values())
            .forEach((notifier) -> {
                CompletableFuture<Void> notifyDone = notifier.notify(event);
                if (isStop) {
                    // Each notifier is stopped only after it has finished delivering the
                    // StoppedEvent, so the final event is not lost.
                    notifyDone.whenComplete((unused, unusedErr) -> {
                        notifier.stop();
                    });
                }
            });
    }

    //
    // Protected callbacks for VmomiConnectionBase
    //

    @Override
    protected final void onDisconnected(VlsiClient client, Throwable throwable) {
        // startShutdown returns false once the client is already shutting down, so when several
        // calls fail on the same client only the first one triggers handling.
        if (!client.startShutdown(throwable)) {
            return; // already handled.
        }

        logger.warn("Disconnected event for {}.", this, throwable);
        lock.lock();
        try {
            // Disconnects reported after stop still shut the client down but do not schedule a
            // reconnect.
            if (state != LifecycleState.started) {
                return;
            }
            dispatchEvent(new VmomiConnectionEvents.DisconnectedEvent<S>(this, throwable));
            // Future in VmomiConnectionBase#getClient returns a failed future.
            vlsiClientFuture = VmomiUtils.createFailedFuture(throwable);
            scheduleCreateClientTask(getNextBackoffInterval());
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected final void onSessionBroken(VlsiClient client, Throwable throwable) {
        // For broken session, use a different exception as the cause of the shutdown.
        VmomiBrokenSessionException vbsExc = new VmomiBrokenSessionException(
            client.getBinding().getEndpointUri(), throwable);
        // The broken-session exception becomes the shutdown cause, so other calls that find this
        // client shutting down can recognise the break and retry.
        if (!client.startShutdown(vbsExc)) {
            return; // already handled.
        }

        logger.warn("Session broken for {}.", this, throwable);
        lock.lock();
        try {
            if (state != LifecycleState.started) {
                // Retriers waiting on the exception get a failed replacement instead of waiting
                // forever once the connection has stopped.
                vbsExc.setNextClientFuture(
                    VmomiUtils.createFailedFuture(
                        new RuntimeException("Connection to '" + this + "' is stopped.")));
                return;
            }

            dispatchEvent(new VmomiConnectionEvents.DisconnectedEvent<S>(this, throwable));
            // Future in VmomiConnectionBase#getClient returns a failed future.
            vlsiClientFuture = VmomiUtils.createFailedFuture(vbsExc);
            // A broken session is retried with no delay, and this does not advance the backoff.
            scheduleCreateClientTask(0L); // immediate
            // scheduleCreateClientTask has just set nextVlsiClientFuture, so the retriers wait on
            // exactly the attempt scheduled here.
            vbsExc.setNextClientFuture(nextVlsiClientFuture);
        } finally {
            lock.unlock();
        }
    }

    private void checkStarted() {
        // This checks lock ownership as well as state, so the guarded helpers cannot be reached
        // from unlocked code.
        if (!lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Lock not held.");
        }
        if (state != LifecycleState.started) {
            throw new IllegalStateException("Current state " + state + " != 'started'");
        }
    }

    private long getNextBackoffInterval() {
        checkStarted();

        if (backOffExecution==null) {
            // The first failure after a successful connect starts a fresh execution, so the
            // sequence begins again at 20000 ms.
            backOffExecution = BACK_OFF.start();
        }
        return backOffExecution.nextBackOff();
    }

    private static ExponentialBackOff createBackOff() {
        ExponentialBackOff backOff = new ExponentialBackOff();
        backOff.setInitialInterval(INITIAL_INTERVAL);
        backOff.setMaxInterval(MAX_INTERVAL);
        // With an unlimited elapsed time the execution never returns STOP, so a started connection
        // keeps retrying forever.
        backOff.setMaxElapsedTime(Long.MAX_VALUE);

        return backOff;
    }
}
