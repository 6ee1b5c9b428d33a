/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.lookup;

/** Names of the protocols a registered endpoint speaks. */
public final class ServiceEndpoint {
   private ServiceEndpoint() {
   }

   public enum EndpointProtocol { vmomi, wsTrust }
}
