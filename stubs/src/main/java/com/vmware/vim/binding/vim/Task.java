/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

/** A long-running operation of the server; its info tells how far it is. */
@wsdlName("Task")
public interface Task extends ManagedObject {
   TaskInfo getInfo();
}
