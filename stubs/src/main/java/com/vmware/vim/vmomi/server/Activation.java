/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.server;

import com.vmware.vim.vmomi.core.RequestContext;

/** One incoming call on the server side, before it runs. */
public interface Activation {
   Request getRequest();

   interface Request {
      RequestContext getRequestContext();
   }
}
