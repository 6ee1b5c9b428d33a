/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;

public class ManagedObjectNotFound extends RuntimeFault {
   private static final long serialVersionUID = 1L;
   private ManagedObjectReference obj;

   public ManagedObjectReference getObj() { return obj; }
   public void setObj(ManagedObjectReference obj) { this.obj = obj; }
}
