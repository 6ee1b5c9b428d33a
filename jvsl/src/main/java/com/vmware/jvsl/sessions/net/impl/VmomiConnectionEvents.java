/*
 * Events that each deliver one connection state change (connected, disconnected or stopped) to a
 * VmomiConnectionMonitor. Each event holds the connection plus its own data, a context or a fault,
 * and forwards it to the matching monitor callback.
 */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.sessions.net.VmomiConnectionContext;
import com.vmware.jvsl.sessions.net.VmomiConnectionMonitor;

import java.util.concurrent.CompletableFuture;

public class VmomiConnectionEvents {

   /**
    * Subclasses only pick the monitor callback and pass their own data to it.
    */
   static abstract class ConnectionEvent<T extends VmomiConnectionContext> {
      final VmomiConnection<T> connection;

      protected ConnectionEvent(VmomiConnection<T> connection) {
         this.connection = connection;
      }

      abstract CompletableFuture<Void> deliver(VmomiConnectionMonitor<T> vmomiConnectionMonitor);

      /**
       * safeInvoke makes a monitor that throws or returns null yield a failed future instead, so
       * callers always get a future back.
       */
      final CompletableFuture<Void> doDeliver(VmomiConnectionMonitor<T> vmomiConnectionMonitor) {
         return VmomiUtils.safeInvoke(() -> deliver(vmomiConnectionMonitor));
      }
   }

   static class ConnectedEvent<T extends VmomiConnectionContext> extends ConnectionEvent<T> {
      private final T context;

      ConnectedEvent(VmomiConnection<T> connection, T context) {
         super(connection);
         this.context = context;
      }

      @Override
      CompletableFuture<Void> deliver(VmomiConnectionMonitor<T> vmomiConnectionMonitor) {
         return vmomiConnectionMonitor.onConnected(connection, context);
      }
   }

   static class DisconnectedEvent<T extends VmomiConnectionContext> extends ConnectionEvent<T> {
      private final Throwable fault;

      DisconnectedEvent(VmomiConnection<T> connection, Throwable fault) {
         super(connection);
         this.fault = fault;
      }

      @Override
      CompletableFuture<Void> deliver(VmomiConnectionMonitor<T> vmomiConnectionMonitor) {
         return vmomiConnectionMonitor.onDisconnected(connection, fault);
      }
   }

   static class StoppedEvent<T extends VmomiConnectionContext> extends ConnectionEvent<T> {
      StoppedEvent(VmomiConnection<T> connection) {
         super(connection);
      }

      @Override
      CompletableFuture<Void> deliver(VmomiConnectionMonitor<T> vmomiConnectionMonitor) {
         return vmomiConnectionMonitor.onStopped(connection);
      }
   }

}
