/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.sso.client;

/** A client of the STS. */
public interface SecurityTokenService {
   SamlToken acquireToken(String user, String password, TokenSpec spec);

   SamlToken acquireTokenByCertificate(TokenSpec spec);

   SamlToken acquireTokenByToken(SamlToken token, TokenSpec spec);

   SamlToken renewToken(SamlToken token, long lifetimeSec);
}
