/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.core.types;

/** A parameter of a managed method. */
public interface VmodlField {
   String getName();

   /** The privilege needed on the argument, or null (spelt as its caller calls it). */
   String GetPrivilegeId();
}
