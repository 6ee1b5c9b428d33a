/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.sso;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

/** Sessions on the SSO admin endpoint; the caller is known from its token. */
@wsdlName("SsoSessionManager")
public interface SessionManager extends ManagedObject {
   void login();
}
