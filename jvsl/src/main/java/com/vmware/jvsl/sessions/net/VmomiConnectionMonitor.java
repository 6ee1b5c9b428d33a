/*
 * Receives lifecycle callbacks for a VmomiConnection: connect with its context, disconnect with a
 * cause, and stop. Each callback returns a CompletableFuture that completes when handling
 * finishes.
 */
package com.vmware.jvsl.sessions.net;

import com.vmware.jvsl.sessions.net.impl.VmomiConnection;

import java.util.concurrent.CompletableFuture;

public interface VmomiConnectionMonitor<T extends VmomiConnectionContext> {
   CompletableFuture<Void> onConnected(VmomiConnection<T> connection, T context);

   CompletableFuture<Void> onDisconnected(VmomiConnection<T> connection, Throwable reason);

   CompletableFuture<Void> onStopped(VmomiConnection<T> connection);
}
