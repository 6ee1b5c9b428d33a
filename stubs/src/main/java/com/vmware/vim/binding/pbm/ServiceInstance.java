/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

/** The root object of the PBM endpoint. */
@wsdlName("PbmServiceInstance")
public interface ServiceInstance extends ManagedObject {
   ServiceInstanceContent getContent();

   void getContent(Future<ServiceInstanceContent> result);
}
