/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.core.types;

/** The VMODL type of a managed-object interface. */
public interface ManagedObjectType extends VmodlType {
   /** The method of that name, or null. */
   ManagedMethod getMethod(String name);
}
