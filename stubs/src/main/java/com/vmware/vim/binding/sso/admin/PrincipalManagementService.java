/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.binding.sso.PrincipalId;

/** Users and solution users of the local domain. */
@wsdlName("SsoAdminPrincipalManagementService")
public interface PrincipalManagementService extends ManagedObject {
   PrincipalId createLocalSolutionUser(String userName, SolutionDetails details);

   void deleteSelfSolutionUser();

   void deleteLocalPrincipal(String principalName);
}
