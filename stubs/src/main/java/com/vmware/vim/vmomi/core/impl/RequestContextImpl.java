/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.core.impl;

import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.security.SignInfo;

import java.util.HashMap;

public class RequestContextImpl extends HashMap<String, Object> implements RequestContext {
   private static final long serialVersionUID = 1L;
   /** The key under which the signing information is kept. */
   public static final String SIGN_INFO = "signInfo";

   public void setSignInfo(SignInfo signInfo) {
      put(SIGN_INFO, signInfo);
   }

   @Override
   public SignInfo getSignInfo() {
      return (SignInfo) get(SIGN_INFO);
   }

   @Override
   public RequestContextImpl clone() {
      return (RequestContextImpl) super.clone();
   }
}
