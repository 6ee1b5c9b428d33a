/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client.common;

import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.ResponseContext;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

/** A client-side stub, with the version it speaks and its request and response contexts. */
public interface Stub extends com.vmware.vim.vmomi.core.Stub {
   VmodlVersion getVersion();

   void setRequestContext(RequestContext context);

   ResponseContext getResponseContext();

   ResponseContext _getResponseContext();
}
