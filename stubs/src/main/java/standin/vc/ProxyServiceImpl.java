/* Stand-in for the VC server this project talks to (no vendor code): its reverse proxy's endpoints. */
package standin.vc;

import com.vmware.vim.binding.vim.ProxyService.EndpointSpec;
import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.LinkedHashMap;
import java.util.Map;

/** The endpoints the proxy forwards, by key (server namespace); its HTTP port is a setting. */
public class ProxyServiceImpl {
   private final int httpPort;
   private final Map<String, EndpointSpec> endpoints = new LinkedHashMap<>();

   ProxyServiceImpl(int httpPort) {
      this.httpPort = httpPort;
   }

   public int getHttpPort() {
      return httpPort;
   }

   public synchronized void addEndpoint(EndpointSpec endpoint) {
      if (endpoint == null || endpoint.getServerNamespace() == null) {
         throw new InvalidArgument("endpoint");
      }
      if (endpoints.containsKey(endpoint.getServerNamespace())) {
         throw new AlreadyExists();
      }
      endpoints.put(endpoint.getServerNamespace(), endpoint);
   }

   public synchronized void removeEndpoint(EndpointSpec endpoint) {
      if (endpoint == null || endpoints.remove(endpoint.getServerNamespace()) == null) {
         throw new NotFound();
      }
   }

   /** The endpoints now forwarded, by key. */
   public synchronized Map<String, EndpointSpec> endpoints() {
      return new LinkedHashMap<>(endpoints);
   }
}
