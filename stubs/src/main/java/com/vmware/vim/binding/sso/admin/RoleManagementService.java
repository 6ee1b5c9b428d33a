/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.binding.sso.PrincipalId;

/** The SSO roles of principals. */
@wsdlName("SsoAdminRoleManagementService")
public interface RoleManagementService extends ManagedObject {
   void setRole(PrincipalId principal, String role);

   void grantWSTrustRole(PrincipalId principal, String role);

   enum Role { GuestUser }

   enum WSTrustRole { ActAsUser }
}
