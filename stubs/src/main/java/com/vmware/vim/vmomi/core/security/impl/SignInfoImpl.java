/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.core.security.impl;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.security.SignInfo;

import java.security.PrivateKey;

public class SignInfoImpl implements SignInfo {
   private final PrivateKey privateKey;
   private final SamlToken token;

   public SignInfoImpl(PrivateKey privateKey, SamlToken token) {
      this.privateKey = privateKey;
      this.token = token;
   }

   @Override
   public PrivateKey getPrivateKey() { return privateKey; }

   @Override
   public SamlToken getToken() { return token; }
}
