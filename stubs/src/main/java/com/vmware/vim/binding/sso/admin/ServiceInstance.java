/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

/** The root object of the SSO admin endpoint. */
@wsdlName("SsoAdminServiceInstance")
public interface ServiceInstance extends ManagedObject {
   ServiceContent retrieveServiceContent();
}
