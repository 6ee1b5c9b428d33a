/*
 * Contract for a server connection view that can be started and stopped and exposes a connection
 * context. The default createStub builds VMOMI stubs through that context's client.
 */
package com.vmware.jvsl.sessions.net;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

import java.util.concurrent.ExecutionException;

public interface ServerView<C extends ConnectionContext> {

   C getConnectionContext();

   /**
    * Fails fast with IllegalStateException if either the context or its VMOMI client is null. The
    * message names the runtime class, so a missing value can be traced to the concrete view or
    * context.
    */
   default <T extends ManagedObject> T createStub(Class<T> managedObjectType, ManagedObjectReference managedObjectRef) {
      final C connectionContext = getConnectionContext();
      if (connectionContext == null) {
         throw new IllegalStateException(
               "Connection context is not set for server view " + getClass().getSimpleName());
      }
      final Client vmomiClient = connectionContext.getVmomiClient();
      if (vmomiClient == null) {
         throw new IllegalStateException("VmomiClient is not set for connection context "
               + connectionContext.getClass().getSimpleName());
      }
      return vmomiClient.createStub(managedObjectType, managedObjectRef);
   }

   void start() throws InterruptedException, ExecutionException;

   void stop() throws InterruptedException, ExecutionException;
}
