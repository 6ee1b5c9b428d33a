/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

/** The VC's reverse proxy: which ports it serves and which endpoints it forwards. */
@wsdlName("ProxyService")
public interface ProxyService extends ManagedObject {
   int getHttpsPort();

   void getHttpPort(Future<Integer> result);

   /** Fails with AlreadyExists for a key already present. */
   void addEndpoint(EndpointSpec endpoint, Future<Void> result);

   /** Fails with NotFound for an unknown key. */
   void removeEndpoint(EndpointSpec endpoint, Future<Void> result);

   /** An endpoint of the proxy, named by its server namespace (the key), and how it may be reached. */
   class EndpointSpec extends DynamicData {
      private static final long serialVersionUID = 1L;
      private final String serverNamespace;
      private final String accessMode;

      public EndpointSpec(String serverNamespace, String accessMode) {
         this.serverNamespace = serverNamespace;
         this.accessMode = accessMode;
      }

      public String getServerNamespace() { return serverNamespace; }
      public String getAccessMode() { return accessMode; }
   }

   /** Forwards to a port of another host. */
   class RemoteTunnelSpec extends EndpointSpec {
      private static final long serialVersionUID = 1L;
      private final String hostName;
      private final int port;

      public RemoteTunnelSpec(String serverNamespace, String accessMode, String hostName, int port) {
         super(serverNamespace, accessMode);
         this.hostName = hostName;
         this.port = port;
      }

      public String getHostName() { return hostName; }
      public int getPort() { return port; }
   }

   /** Forwards to a port of the server itself. */
   class LocalTunnelSpec extends EndpointSpec {
      private static final long serialVersionUID = 1L;
      private final int port;

      public LocalTunnelSpec(String serverNamespace, String accessMode, int port) {
         super(serverNamespace, accessMode);
         this.port = port;
      }

      public int getPort() { return port; }
   }

   enum AccessMode {
      httpOnly
   }
}
