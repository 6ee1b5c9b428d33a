/*
 * Builds an HMS-capable Lookup Service client from a URI string and thumbprint, and turns a
 * malformed URI into a ServiceLookupException.
 */
package com.vmware.jvsl.lookupsvc;

import com.vmware.jvsl.lookupsvc.adapter.HmsLookupServiceAdapter;
import com.vmware.jvsl.lookupsvc.adapter.LookupServiceBase;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.net.URI;
import java.net.URISyntaxException;

public class HmsLookupServiceFactory extends JvslLookupServiceFactory {

   public static HmsLookupService getLookupService(String uri, String thumbprint) {
      URI lsUri;
      try {
         lsUri = new URI(uri);
      } catch (URISyntaxException e) {
         throw new ServiceLookupException("Invalid LS URI: " + uri, e);
      }
      HmsLookupServiceAdapter result = new HmsLookupServiceAdapter(lsUri, thumbprint);
      // Runs an action that does nothing through with, so the only effect before returning is
      // whatever with does to obtain the ServiceRegistration stub.
      result.with(new LookupServiceBase.LsRunnable<Void, ServiceRegistration>() {
         public Void run(ServiceRegistration svc) throws Exception {
            return null;
         }
      });
      return result;
   }
}
