/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client.ext;

import com.vmware.vim.vmomi.core.RequestContext;

/** Supplies the request context of each call. */
public interface RequestContextProvider {
   RequestContext getRequestContext(InvocationContext invocationContext);
}
