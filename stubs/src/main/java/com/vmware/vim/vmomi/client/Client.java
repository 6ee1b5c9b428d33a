/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpClientImpl;

import java.net.URI;

/** A connection to one VMODL endpoint that hands out stubs of its managed objects. */
public interface Client {
   <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref);

   <T extends ManagedObject> T createStub(Class<T> type, String moId);

   ProtocolBinding getBinding();

   void shutdown();

   class Factory {
      private Factory() {
      }

      /** The version class is not sent: the appliance answers every version it knows alike. */
      public static Client createClient(URI uri, Class<?> versionClass, HttpClientConfiguration config) {
         return new HttpClientImpl(uri, config);
      }
   }
}
