/*
 * A client wrapper that keeps its connection in use by pinging the server at a fixed interval. The
 * Pinger starts in the constructor. Each ping acquires the client, runs the subclass's doPing, and
 * releases the client when that completes. Shutdown stops the pinger after the base shutdown has
 * run, and rescheduleNextPing lets callers push the next ping back.
 */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.sessions.net.VmomiConnectionContext;
import com.vmware.vim.vmomi.client.Client;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

abstract class VlsiClient extends VlsiClientBase {

   /**
    * 30 seconds, expressed in milliseconds (30000).
    */
   private static final long PING_INTERVAL = TimeUnit.SECONDS.toMillis(30);

   private final Pinger ping;

   VlsiClient(Client client, VmomiConnectionContext context, Logger logger, ScheduledExecutorService scheduler) {
      super(client, context, logger);

      ping = new Pinger(scheduler, PING_INTERVAL, logger) {
         @Override
         public String toString() {
            return VlsiClient.this.toString() + "#ping";
         }

         @Override
         protected CompletableFuture<Void> doPing() {
            try {
               // Taking a hold on the client keeps it from being torn down while the ping is in
               // flight.
               VlsiClient.this.acquire();
            } catch (VlsiClientShutdownException e) {
               // If the client is already shut down, the ping fails with the original shutdown
               // cause rather than the wrapper exception.
               return CompletableFuture.failedFuture(e.getCause());
            }

            // safeInvoke keeps an exception thrown synchronously by doPing from escaping the
            // pinger.
            CompletableFuture<Void> pingFuture =
                  VmomiUtils.safeInvoke(() -> {
                     logger.debug("{}:Pinging server at {}", this, VlsiClient.this.getBinding().getEndpointUri());
                     return VlsiClient.this.doPing();
                  });

            // Releases the hold from acquire whether the ping succeeded or failed, keeping acquire
            // and release paired.
            return pingFuture.whenComplete((unused, fault) -> VlsiClient.this.release());
         }
      };
      // Pinging begins as soon as the client is constructed.
      ping.start();
   }

   @Override
   public void shutdown(Throwable shutdownCause) {
      super.shutdown(shutdownCause);

      // The pinger is stopped only after the base shutdown has run.
      ping.stop();
   }

   void rescheduleNextPing() {
      ping.reschedule();
   }

   protected abstract CompletableFuture<Void> doPing();

}
