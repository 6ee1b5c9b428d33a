/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.core.security;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

/** What a signed call carries: the token and the key that signs the call. */
public interface SignInfo {
   PrivateKey getPrivateKey();

   SamlToken getToken();
}
