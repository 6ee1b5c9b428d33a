/*
 * Wraps a VMOMI Client as a shared, shutdown-aware Resource and also implements Client itself.
 * Stub creation and binding calls are forwarded to the wrapped client. The public no-argument
 * shutdown does nothing. Real shutdown goes through startShutdown, which lets only its first
 * caller run shutdown(Throwable). The Resource hooks then stop the wrapped client and build the
 * VlsiClientShutdownException that records the endpoint and cause.
 */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.sessions.net.VmomiConnectionContext;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public abstract class VlsiClientBase extends Resource<Client, VlsiClientShutdownException> implements Client {

   private final Logger logger;

   final VmomiConnectionContext context;
   private final AtomicBoolean isShutdown = new AtomicBoolean(false);

   VlsiClientBase(Client client, VmomiConnectionContext context, Logger logger) {
      super(client);

      this.context = context;
      this.logger = logger;
   }

   /**
    * Client's ToString() implementation
    */
   @Override
   public abstract String toString();

   /**
    * {@inheritDoc}
    */
   @Override
   public <T extends ManagedObject> T createStub(Class<T> clazz, ManagedObjectReference moRef) {
      // Delegates to the wrapped client held by Resource.
      return resource.<T>createStub(clazz, moRef);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public <T extends ManagedObject> T createStub(Class<T> clazz, String moId) {
      return resource.<T>createStub(clazz, moId);
   }

   @Override
   public ProtocolBinding getBinding() {
      return resource.getBinding();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void shutdown() {
      // Intentionally empty; shutdown goes through startShutdown(Throwable).
   }

   // Ensures the shutdown is started only once.
   boolean startShutdown(Throwable shutdownCause) {
      Objects.requireNonNull(shutdownCause,"shutdownCause");

      // getAndSet makes the check and the flag change one atomic step, so concurrent callers
      // cannot both get past this line.
      if (isShutdown.getAndSet(true)) {
         // Already shut down by another caller
         return false;
      }

      // Runs only for the first caller; later callers get false and do nothing.
      shutdown(shutdownCause);
      return true;
   }

   /**
    * Stops the wrapped client by shutting down its underlying HTTP client.
    */
   @Override
   protected void stopResource(Client client) {
      logger.info("{}:Shutting down http client.", this);
      client.shutdown();
   }

   @Override
   protected VlsiClientShutdownException createShutdownCause(Client client, Throwable cause) {
      // The exception records the wrapped client's endpoint URI and the reason shutdown happened.
      return new VlsiClientShutdownException(client.getBinding().getEndpointUri(), cause);
   }

}
