/*
 * Creates a vmomi stub for a managed object and gives it the request context stored for the
 * calling thread, so calls through the stub carry that thread's context.
 */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;

/**
 * Stub factory for creating Stubs and filling them with request context.
 */
public class StubFactory
{
   /**
    * Create stub with the same request context as the one in the current thread.
    * @param <T> the type of the object the stub will represent
    * @param client vmomi client instance to create the stub
    * @param serviceClazz the class of the service the stub will represent
    * @param moref reference of the managed object the stub will represent
    * @return stub instance
    */
   public static <T extends ManagedObject> T createStubWithRequestContext(Client client,
                                                                          Class<T> serviceClazz,
                                                                          ManagedObjectReference moref) {
      T moStub = client.createStub(serviceClazz, moref);
      // Read on the calling thread at creation time, so the stub must be created on the thread
      // whose context it should use.
      RequestContext requestContext = ThreadLocalStorage.getRequestContext();
      ((Stub) moStub)._setRequestContext(requestContext);
      // The stub is returned as the requested type.
      return moStub;
   }
}
