/*
 * Base for connections that build VMOMI clients, hand out managed-object stubs and expose the
 * session context of the current client. Subclasses supply the hooks that init, release and ping a
 * client, return the current client future, and sort faults into broken sessions or disconnects.
 * createVlsiClient makes a low-level Client, runs initClient on it and wraps the result in a
 * ClientImpl, whose ping and stop route back to those same hooks. Every stub shares one
 * interceptor, which also reaches the client and fault hooks through this object. getContext
 * blocks on the client future and follows replacement clients when a session breaks.
 */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.sessions.net.ContextUnavailableException;
import com.vmware.jvsl.sessions.net.VmomiConnectionContext;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.client.exception.ProtocolException;
import com.vmware.vim.vmomi.client.exception.VmomiProtocolException;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.core.exception.MarshallException;
import com.vmware.vim.vmomi.core.exception.UnmarshallException;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.springframework.cglib.proxy.MethodInterceptor;

public abstract class VmomiConnectionBase<S extends VmomiConnectionContext> extends CreateVlsiClientFlow {

   /**
    * Handed to every ClientImpl this connection creates.
    */
   protected final ScheduledExecutorService scheduler;
   /**
    * One instance is shared by all stubs from createStub, so every stub call reaches the client
    * through this connection's getClient.
    */
   private final MethodInterceptor interceptor;


   VmomiConnectionBase(Logger logger, ScheduledExecutorService scheduler) {
      super(logger);
      this.scheduler = scheduler;
      interceptor = new InterceptorImpl();
   }

   public <T extends ManagedObject> T createStub(Class<T> clazz, ManagedObjectReference moRef) {
      return createStub(clazz, moRef, null);
   }

   public <T extends ManagedObject> T createStub(Class<T> clazz, String moId) {
      return createStub(clazz, moId, null);
   }

   /**
    * Resolves the reference through the global type map; a class with no registered VMOMI type
    * throws before any stub is built.
    */
   public <T extends ManagedObject> T createStub(Class<T> clazz, String moId, VmodlVersion version) {
      return createStub(clazz, VmomiUtils.createMoRef(clazz, moId), version);
   }

   /**
    * A null version is passed on unchanged; an internal one is swapped for the public version with
    * the same namespace and version id, and a missing public version throws NullPointerException.
    */
   public <T extends ManagedObject> T createStub(Class<T> clazz, ManagedObjectReference moRef, VmodlVersion version) {
      if (version != null && version.isInternal()) {
         logger.warn("Requested version is internal: {}. Will use the public version.", version);
         VmodlVersion pubVersion = VmodlVersionMap.Factory.getVmodlVersionMap()
               .findVersion(version.getNamespace(), version.getVersionId(), false);
         version = Objects.requireNonNull(pubVersion, "No public version found for " + version);
      }
      // clazz.cast throws ClassCastException if the created stub is not an instance of clazz.
      return clazz.cast(StubCreator.create(moRef, version, interceptor));
   }

   public S getContext() throws ContextUnavailableException {
      return getContext(getClient());
   }

   // Recursive version of getContext allows it to obtain context after new session is created
   private S getContext(CompletableFuture<VlsiClient> clientFuture) throws ContextUnavailableException {
      if (clientFuture == null) {
         throw new ContextUnavailableException("Shutdown or not started.");
      }
      try {
         // Blocks the caller until the client future settles; the context is cast to S without a
         // check.
         return (S) clientFuture.get().context;
      }
      catch (InterruptedException ie) {
         // Restores the interrupt flag that get() cleared, so callers up the stack still see it.
         Thread.currentThread().interrupt();
         throw new ContextUnavailableException(ie);
      }
      catch (ExecutionException ee) {
         Throwable cause = ee.getCause();
         // A broken session carries the future of its replacement client, so the recursion keeps
         // following replacements until one completes normally or fails some other way.
         if (cause instanceof VmomiBrokenSessionException) {
            VmomiBrokenSessionException vbsExc = (VmomiBrokenSessionException) cause;
            return getContext(vbsExc.getNextClientFuture());
         }
         throw new ContextUnavailableException(cause);
      }
   }

   protected abstract CompletableFuture<S> initClient(Client client, VmodlVersion version,
         ClientCreationInfo createContext);

   protected abstract CompletableFuture<Void> releaseClient(Client client, S context);

   protected abstract CompletableFuture<VlsiClient> getClient();

   protected abstract CompletableFuture<Void> ping(Client client, S context);

   /**
    * Chooses between onSessionBroken and onDisconnected, both when a ping fails and in the stub
    * interceptor.
    */
   protected abstract boolean isSessionBroken(Throwable fault);

   protected abstract void onSessionBroken(VlsiClient client, Throwable fault);

   protected abstract void onDisconnected(VlsiClient client, Throwable fault);

   @Override
   public abstract String toString();

   @Override
   public final CompletableFuture<VlsiClient> createVlsiClient(VmodlVersion version,
         HttpClientConfiguration clientConfig, final ClientCreationInfo createContext) {
      // The client is created before initClient runs, so every failure path below must shut it
      // down.
      final Client client = Client.Factory.createClient(createContext.getServerUri(), version.getVersionClass(),
            clientConfig);
      // safeInvoke turns a throwing or null-returning initClient into a failed future; any
      // failure, including one from the ClientImpl constructor, shuts the client down, and the
      // returned future still fails with that fault.
      return VmomiUtils.safeInvoke(() -> initClient(client, version, createContext))
            .<VlsiClient>thenApply(context -> new ClientImpl(client, context, scheduler)).whenComplete((unused, fault) -> {
               if (fault == null) {
                  return;
               }
               logger.warn("Failed to init vmomi client for {}", this, fault);
               client.shutdown();
            });
   }

   /**
    * Binds one Client and its context to this connection's ping, release and fault hooks.
    */
   private class ClientImpl extends VlsiClient {
      ClientImpl(Client client, VmomiConnectionContext context, ScheduledExecutorService scheduler) {
         super(client, context, VmomiConnectionBase.this.logger, scheduler);
      }

      @Override
      protected CompletableFuture<Void> doPing() {
         VmomiConnectionBase.this.logger.debug("Doing ping for {}.", VmomiConnectionBase.this);
         return VmomiUtils.safeInvoke(() -> VmomiConnectionBase.this.ping(this, (S) context))
               .whenComplete((unused, fault) -> {
            if (fault == null) {
               VmomiConnectionBase.this.logger.debug("Ping completed for {}.", VmomiConnectionBase.this);
               return;
            }
            VmomiConnectionBase.this.logger.warn("Ping failed for {}", VmomiConnectionBase.this);
            // The fault may arrive wrapped in a CompletionException; one level is unwrapped so
            // isSessionBroken sees the underlying cause.
            if (fault instanceof CompletionException) {
               fault = fault.getCause();
            }
            // Exactly one of the two hooks runs for each failed ping.
            if (VmomiConnectionBase.this.isSessionBroken(fault)) {
               VmomiConnectionBase.this.onSessionBroken(this, fault);
               return;
            }
            VmomiConnectionBase.this.onDisconnected(this, fault);
         });
      }

      @Override
      protected void stopResource(Client client) {
         // The base stopResource runs only after the release future settles, and runs whether or
         // not release failed; a release failure is only logged.
         VmomiUtils.safeInvoke(() -> VmomiConnectionBase.this.releaseClient(client, (S) context))
               .whenComplete((unused, releaseFault) -> {
            if (releaseFault != null) {
               VmomiConnectionBase.this.logger.debug("Failed to release client for {}", VmomiConnectionBase.this,
                     releaseFault);
            }
            super.stopResource(client);
         });
      }

      @Override
      public String toString() {
         // The identity hash tells apart successive clients of the same connection in logs.
         return VmomiConnectionBase.this.toString() + "#vlsiClient@" + System.identityHashCode(this);
      }
   }

   /**
    * Forwards the client and fault hooks to the enclosing connection, so stub calls and pings
    * share one policy.
    */
   private class InterceptorImpl extends VlsiMethodInterceptor {

      InterceptorImpl() {
         super(VmomiConnectionBase.this.logger);
      }

      @Override
      public String toString() {
         return VmomiConnectionBase.this.toString() + "#intercept";
      }

      @Override
      protected CompletableFuture<VlsiClient> getClient() {
         return VmomiConnectionBase.this.getClient();
      }

      @Override
      protected boolean isSessionBroken(Throwable fault) {
         return VmomiConnectionBase.this.isSessionBroken(fault);
      }

      @Override
      protected void onDisconnected(VlsiClient client, Throwable fault) {
         VmomiConnectionBase.this.onDisconnected(client, fault);
      }

      @Override
      protected void onSessionBroken(VlsiClient client, Throwable fault) {
         VmomiConnectionBase.this.onSessionBroken(client, fault);
      }
   }

   /**
    * A VmomiProtocolException counts unless its direct cause is a marshalling or unmarshalling
    * exception; it is tested before the plain ProtocolException rule. A ConnectionException counts
    * unless its deepest cause is a SocketTimeoutException; anything else, null included, is not a
    * connection fault.
    */
   static boolean isConnectionFault(Throwable t) {

      if (t instanceof VmomiProtocolException) {
         Throwable cause = t.getCause();
         return !(cause instanceof MarshallException) && !(cause instanceof UnmarshallException);
      }
      if (t instanceof ProtocolException) {
         return true;
      }

      if (t instanceof ConnectionException) {
         return !(getCause(t) instanceof SocketTimeoutException);
      }

      return false;
   }

   /**
    * Returns the deepest cause, or null for null input. The identity set stops on cycles: for A
    * caused by B caused by A, A is added, then B, then adding A fails, so B is returned.
    */
   static Throwable getCause(Throwable throwable) {
      Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
      Throwable result = throwable;
      while (throwable != null && seen.add(throwable)) {
         result = throwable;
         throwable = throwable.getCause();
      }
      return result;
   }

}
