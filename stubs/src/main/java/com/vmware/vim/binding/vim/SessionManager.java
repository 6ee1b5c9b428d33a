/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

@wsdlName("SessionManager")
public interface SessionManager extends ManagedObject {
   void login(String userName, String password, String locale, Future<UserSession> result);

   void loginExtensionByCertificate(String extensionKey, String locale, Future<UserSession> result);

   UserSession loginByToken(String locale);

   UserSession impersonateUser(String userName, String locale);

   void logout();

   void logout(Future<Void> result);

   void sessionIsActive(String sessionID, String userName, Future<Boolean> result);
}
