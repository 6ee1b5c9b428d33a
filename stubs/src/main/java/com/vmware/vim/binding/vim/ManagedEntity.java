/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

/** An object of the inventory tree: its name, its parent, and the roles the session holds on it. */
@wsdlName("ManagedEntity")
public interface ManagedEntity extends ManagedObject {
   /** Null at the top of the tree. */
   ManagedObjectReference getParent();

   String getName();

   /** The ids of the roles the session's user holds on this entity. */
   void getEffectiveRole(Future<int[]> result);
}
