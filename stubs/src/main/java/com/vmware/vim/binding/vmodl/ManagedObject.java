/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vmodl;

public interface ManagedObject {
   ManagedObjectReference _getRef();
}
