/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.impl.SecurityTokenServiceImpl;

/** Makes STS clients. */
public final class DefaultSecurityTokenServiceFactory {
   private DefaultSecurityTokenServiceFactory() {
   }

   public static SecurityTokenService getSecurityTokenService(SecurityTokenServiceConfig config) {
      return new SecurityTokenServiceImpl(config);
   }
}
