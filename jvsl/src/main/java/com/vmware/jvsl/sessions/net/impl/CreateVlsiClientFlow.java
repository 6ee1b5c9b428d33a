/*
 * Asynchronous pipeline that builds a VlsiClient in four subclass-supplied steps:
 * getClientContext, negotiateVersion, createClientConfig and createVlsiClient. Each step starts
 * from the completion callback of the one before. The caller owns resultFuture, and the flow
 * completes it with either the client or the first failure. The future is checked before each
 * step, so a caller that completed or cancelled it stops the flow. A client finished after that
 * point is shut down.
 */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;

abstract class CreateVlsiClientFlow {
   protected final Logger logger;

   CreateVlsiClientFlow(Logger logger) {
      this.logger = logger;
   }

   @Override
   public abstract String toString();

   /**
    * resultFuture must be non-null. The method returns at once, and the client or the failure
    * arrives only through resultFuture.
    */
   void start(CompletableFuture<VlsiClient> resultFuture) {
      Objects.requireNonNull(resultFuture, "resultFuture");

      // An already completed or cancelled future means no client is wanted, so no step is started.
      if (resultFuture.isDone()) {
         logger.info("{}:Client creation is cancelled.", this);
         return;
      }

      /*
       * The intermediate futures are not cancelled. Instead, between the steps it is checked whether resultFuture was
       * already completed (e.g. cancelled), in which case the flow stops. A client that is created after resultFuture
       * was completed is shut down.
       */

      VmomiUtils.safeInvoke(this::getClientContext)
            .whenComplete((clientCreateContext, createContextFault) -> {
               // A step's fault goes straight to resultFuture; completeExceptionally has no effect
               // if the caller already completed it.
               if (createContextFault != null) {
                  logger.warn("{}:Failed to get client context: ", this, createContextFault);
                  resultFuture.completeExceptionally(createContextFault);
                  return;
               }
               if (resultFuture.isDone()) {
                  logger.info("{}:Client creation is cancelled.", this);
                  return;
               }
               logger.trace("Client context for {} created.", this);

               VmomiUtils.safeInvoke(() -> (negotiateVersion(clientCreateContext)))
                     .whenComplete((version, versionFault) -> {
                        if (versionFault != null) {
                           logger.warn("{}:Failed to negotiate vmomi version: ", this, versionFault);
                           resultFuture.completeExceptionally(versionFault);
                           return;
                        }
                        // A step that succeeds with null fails the whole flow with a
                        // NullPointerException instead of passing null to the next step.
                        if (version == null) {
                           resultFuture.completeExceptionally(new NullPointerException("client"));
                           return;
                        }
                        if (resultFuture.isDone()) {
                           logger.info("{}:Client creation is cancelled.", this);
                           return;
                        }
                        logger.trace("Negotiated vmodl version {} for {}", version, this);

                        VmomiUtils.safeInvoke(() -> createClientConfig(version, clientCreateContext))
                              .whenComplete((config, configFault) -> {
                                 if (configFault != null) {
                                    logger.warn("{}:Failed to create client configuration: ", this, configFault);
                                    resultFuture.completeExceptionally(configFault);
                                    return;
                                 }
                                 // A null configuration is rejected the same way as a null
                                 // version.
                                 if (config == null) {
                                    resultFuture.completeExceptionally(new NullPointerException("config"));
                                    return;
                                 }
                                 if (resultFuture.isDone()) {
                                    logger.info("{}:Client creation is cancelled.", this);
                                    return;
                                 }
                                 logger.trace("Created http client configuration for {}", this);

                                 VmomiUtils.safeInvoke(() -> createVlsiClient(version, config, clientCreateContext))
                                       .whenComplete((vlsiClient, clientCreateFault) -> {
                                          if (clientCreateFault != null) {
                                             logger.warn("{}:Failed to init client ", this, clientCreateFault);
                                             resultFuture.completeExceptionally(clientCreateFault);
                                          } else {
                                             // complete returns false when resultFuture was
                                             // completed or cancelled while the client was being
                                             // built. The new client then has no owner, so it is
                                             // shut down with a CancellationException as the
                                             // cause.
                                             if (!resultFuture.complete(vlsiClient)) {
                                                /* Explicitly (force) cancelled */
                                                logger.info("{}:Client creation is cancelled after init.", this);
                                                shutdownClient(vlsiClient, new CancellationException());
                                             } else {
                                                logger.info("{}:Created client '{}' ", this, vlsiClient);
                                             }
                                          }
                                       });
                              });
                     });
            });
   }

   /**
    * First step; its result is passed to all three later steps.
    */
   public abstract CompletableFuture<ClientCreationInfo> getClientContext();

   /**
    * The version this step yields is used by both createClientConfig and createVlsiClient.
    */
   public abstract CompletableFuture<VmodlVersion> negotiateVersion(ClientCreationInfo clientCreateContext);

   public abstract CompletableFuture<HttpClientConfiguration> createClientConfig(VmodlVersion version,
         ClientCreationInfo context);

   public abstract CompletableFuture<VlsiClient> createVlsiClient(VmodlVersion version, HttpClientConfiguration config,
         ClientCreationInfo clientCreateContext);

   /**
    * Shutdown errors are logged and swallowed so they cannot escape the completion callback.
    */
   private void shutdownClient(VlsiClient client, Throwable shutdownCause) {
      try {
         client.startShutdown(shutdownCause);
      } catch (Throwable t) {
         logger.warn("Failed to dispose client '{}'", client, t);
      }
   }
}
