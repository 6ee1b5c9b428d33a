/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.pbm.auth;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

/** Sessions on the PBM endpoint, opened with a delegated SAML token. */
@wsdlName("PbmSessionManager")
public interface SessionManager extends ManagedObject {
   void loginByToken(String tokenXml, Future<Void> result);

   void logout(Future<Void> result);
}
