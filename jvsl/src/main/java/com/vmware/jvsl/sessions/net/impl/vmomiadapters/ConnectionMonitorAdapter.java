/*
 * Translates vmomi connection lifecycle callbacks into calls on a plain ConnectionMonitor, tagging
 * each call with the registration ID given at construction. Every callback calls the monitor
 * synchronously on the calling thread and then returns an already completed future, so the vmomi
 * side never waits on further work. A disconnect whose fault is directly caused by a certificate
 * validation failure becomes a certificate-change event. All other disconnects, and a stop, become
 * disconnect events.
 */
package com.vmware.jvsl.sessions.net.impl.vmomiadapters;

import com.vmware.jvsl.sessions.net.ConnectionMonitor;
import com.vmware.jvsl.sessions.net.VmomiConnectionContext;
import com.vmware.jvsl.sessions.net.VmomiConnectionMonitor;
import com.vmware.jvsl.sessions.net.impl.VmomiConnection;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;

import java.util.concurrent.CompletableFuture;

/**
 * Adapter of the {@link ConnectionMonitor} for vmomi connection events. <br>
 * It delegates to an instance of the {@link ConnectionMonitor}
 *
 * @param <T>
 *            type of the context
 */
@SuppressWarnings("deprecation")
public class ConnectionMonitorAdapter<T extends VmomiConnectionContext>
        implements VmomiConnectionMonitor<T> {

    /**
     * This one completed future is returned by every callback, so no future is allocated per
     * event.
     */
    private static final CompletableFuture<Void> DONE = CompletableFuture
            .completedFuture(null);

    private final ConnectionMonitor monitor;
    private final String regId;

    /**
     * Creates the adapter with a {@link ConnectionMonitor} instance.
     *
     * @param monitor
     *            instance of the {@link ConnectionMonitor} interface
     * @param regId
     *            registration ID.
     */
    public ConnectionMonitorAdapter(ConnectionMonitor monitor, String regId) {
        this.monitor = monitor;
        this.regId = regId;
    }

    /**
     *
     * @return wrapped connection monitor.
     */
    public ConnectionMonitor getMonitor() {
        return monitor;
    }

    /**
     * Gets the registration id passed to the wrapped monitor on each event.
     *
     * @return The registration ID of the wrapped monitor.
     */
    public String getRegId() {
        return regId;
    }

    @Override
    public CompletableFuture<Void> onConnected(VmomiConnection<T> connection,
            T context) {
        monitor.onConnect(regId);
        return DONE;
    }

    @Override
    public CompletableFuture<Void> onDisconnected(VmomiConnection<T> connection,
            Throwable fault) {
        // Certificate validation failures are reported as certificate changes
        if (fault.getCause() instanceof CertificateValidationException) {
            // Only the immediate cause is inspected, so a certificate failure nested deeper is
            // reported as a plain disconnect.
            monitor.onCertificateChange(regId);
        } else {
            monitor.onDisconnect(regId);
        }

        return DONE;
    }

    @Override
    public CompletableFuture<Void> onStopped(VmomiConnection<T> connection) {
        // A stop is reported the same way as a disconnect, so the monitor cannot tell the two
        // apart.
        monitor.onDisconnect(regId);
        return DONE;
    }
}
