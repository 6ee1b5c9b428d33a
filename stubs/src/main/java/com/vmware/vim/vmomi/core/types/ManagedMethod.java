/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.MethodName;

/** A method of a managed-object type. */
public interface ManagedMethod {
   String getName();

   String getWsdlName();

   /** The privilege a caller needs, or null. */
   String getPrivilegeId();

   VmodlField[] getParameters();

   ManagedObjectType getManagedObjectType();

   MethodName getMethodName();
}
