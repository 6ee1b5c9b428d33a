/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.core.types;

/** A VMODL type: its Java class and its name on the wire. */
public interface VmodlType {
   Class<?> getTypeClass();

   String getWsdlName();
}
