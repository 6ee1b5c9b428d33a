/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vapi.bindings;

import com.vmware.vapi.core.ApiProvider;

/** Makes stubs of vAPI service interfaces that call through an ApiProvider. */
public class StubFactory {
   private final ApiProvider apiProvider;

   public StubFactory(ApiProvider apiProvider) {
      this.apiProvider = apiProvider;
   }

   public ApiProvider getApiProvider() { return apiProvider; }

   public <T extends Service> T createStub(Class<T> serviceClass) {
      return createStub(serviceClass, null);
   }

   public <T extends Service> T createStub(Class<T> serviceClass, StubConfiguration config) {
      throw new UnsupportedOperationException("no vAPI transport in this stand-in yet");
   }
}
