/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

/** SSO settings, among them the certificates that sign its tokens. */
@wsdlName("SsoAdminConfigurationManagementService")
public interface ConfigurationManagementService extends ManagedObject {
   /** The token-signing certificates, base64 DER each. */
   String[] getIssuersCertificates();
}
