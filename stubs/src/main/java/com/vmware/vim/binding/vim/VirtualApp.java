/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("VirtualApp")
public interface VirtualApp extends ManagedEntity {
   /** The vApp this one is nested in, or null. */
   ManagedObjectReference getParentVApp();
}
