/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.sso.client;

/** Makes STS clients. */
public final class DefaultSecurityTokenServiceFactory {
   private DefaultSecurityTokenServiceFactory() {
   }

   public static SecurityTokenService getSecurityTokenService(SecurityTokenServiceConfig config) {
      throw new UnsupportedOperationException("no STS client in this stand-in yet");
   }
}
