/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.lookup;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

/** The root object of the Lookup Service. */
@wsdlName("LookupServiceInstance")
public interface ServiceInstance extends ManagedObject {
   ServiceContent retrieveServiceContent();
}
