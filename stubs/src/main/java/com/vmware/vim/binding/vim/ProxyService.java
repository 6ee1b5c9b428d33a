/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

/** The VC's reverse proxy: which ports it serves and which endpoints it forwards. */
@wsdlName("ProxyService")
public interface ProxyService extends ManagedObject {
   int getHttpsPort();
}
