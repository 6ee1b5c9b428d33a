/*
 * Builds the general Lookup Service client, a LookupServiceAdapter, from a URI string and an SSL
 * thumbprint.
 */
package com.vmware.jvsl.lookupsvc;

import com.vmware.jvsl.lookupsvc.adapter.LookupServiceAdapter;
import com.vmware.jvsl.lookupsvc.adapter.LookupServiceBase;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.net.URI;
import java.net.URISyntaxException;

public class JvslLookupServiceFactory {
   public static JvslLookupService getLookupService(String uri,
         String thumbprint) {
      URI lsUri;
      try {
         lsUri = new URI(uri);
      } catch (URISyntaxException e) {
         throw new ServiceLookupException("Invalid LS URI: " + uri, e);
      }
      LookupServiceAdapter result = new LookupServiceAdapter(lsUri, thumbprint);
      // Because the action passed to with does nothing, returning the adapter depends only on
      // whatever with does to reach the ServiceRegistration stub, not on any lookup.
      result.with(new LookupServiceBase.LsRunnable<Void, ServiceRegistration>() {
         public Void run(ServiceRegistration svc) throws Exception {
            return null;
         }
      });
      return result;
   }
}
