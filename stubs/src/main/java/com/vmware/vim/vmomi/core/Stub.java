/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.core;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/** Implemented by every stub a client creates, beside its managed-object interface. */
public interface Stub {
   ManagedObjectReference _getRef();

   void _setRequestContext(RequestContext context);

   RequestContext _getRequestContext();
}
