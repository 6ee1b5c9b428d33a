/*
 * Decides whether a failed task poll should be retried: failureHandled accepts only
 * RemoteException, which sets a retry window and a pause, and it refuses once that window,
 * measured from the handler's creation, has elapsed. After a handled failure, callers read
 * getTaskWaitTimeout to know how long to sleep before polling again. Spring injects both durations
 * from properties, with defaults, and the protected setters can override them.
 */
package com.vmware.jvsl.util;

import com.vmware.vim.vmomi.client.exception.RemoteException;

import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Value;

@Configurable
class TaskProcessingFailureHandler {
    /**
     * Defaults are in milliseconds: 600 * 1000 gives 600000 (ten minutes) and 10 * 1000 gives
     * 10000 (ten seconds).
     */
    private static final long DEFAULT_REMOTE_CONNECTION_LOST_TIMEOUT = 600 * 1000;
    private static final long DEFAULT_REMOTE_CONNECTION_LOST_SLEEP_TIMEOUT = 10 * 1000;

    @Value("${remote-task-timeout:" + DEFAULT_REMOTE_CONNECTION_LOST_TIMEOUT + "}")
    private long remoteConnectionLostTimeout = DEFAULT_REMOTE_CONNECTION_LOST_TIMEOUT;

    @Value("${remote-task-polling-interval:" + DEFAULT_REMOTE_CONNECTION_LOST_SLEEP_TIMEOUT + "}")
    private long remoteConnectionLostSleepTimeout = DEFAULT_REMOTE_CONNECTION_LOST_SLEEP_TIMEOUT;

    private long firstFailureTime; // time when the first failure occurred

    private long expirationTime; // time from firstFailureTime at which handler stops polling target

    private long waitTimeout; // time that handler should wait before polling target again

    public TaskProcessingFailureHandler() {
        // The window is measured from construction, not from the first handled exception, so a
        // handler created long before its first failure may already be past its window when that
        // failure arrives.
        firstFailureTime = System.currentTimeMillis();
    }

    boolean failureHandled(Exception e) {
        boolean handled = handleTaskException(e);
        // Handling runs first so that expirationTime is set before the timeout check; with the
        // default, creation at t=0 and a RemoteException at t=600000 give 0 + 600000 <= 600000, so
        // the result is false.
        if (handled && !hasTaskTimedOut()) {
            return true;
        }

        return false;
    }

    long getTaskWaitTimeout() {
        return waitTimeout;
    }

    private boolean hasTaskTimedOut() {
        // expirationTime stays 0 until a RemoteException has been handled, so a zero or negative
        // window never counts as timed out.
        if ((expirationTime > 0)
                && ((firstFailureTime + expirationTime) <= System.currentTimeMillis())) {
            return true;
        }

        return false;
    }

    private boolean handleTaskException(Exception e) {
        boolean handled = false;
        if (e instanceof RemoteException) {
            expirationTime = remoteConnectionLostTimeout;
            waitTimeout = remoteConnectionLostSleepTimeout;
            handled = true;
        }

        return handled;
    }

    /**
     * Timeout in milliseconds to handle remote connection lost error.
     *
     * @param timeout
     */
    protected void setRemoteConnectionLostTimeout(long timeout) {
        this.remoteConnectionLostTimeout = timeout;
    }

    /**
     * Sleep timeout in milliseconds between consecutive polling attempts.
     *
     * @param timeout
     */
    protected void setRemoteConnectionLostSleepTimeout(long timeout) {
        this.remoteConnectionLostSleepTimeout = timeout;
    }
}
