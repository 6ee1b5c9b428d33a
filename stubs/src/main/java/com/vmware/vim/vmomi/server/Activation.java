/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.server;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.server.common.BindingInfo;
import com.vmware.vim.vmomi.server.session.Session;

/** One incoming call on the server side, before it runs. */
public interface Activation {
   Request getRequest();

   ManagedMethod getMethod();

   ManagedObject getTarget();

   Object[] getArgs();

   /** The server session of the call, or null. */
   Session getSession();

   /** Keeps an object with the call, for the handlers that follow. */
   void putActivationObject(String key, Object value);

   Object getActivationObject(String key);

   interface Request {
      RequestContext getRequestContext();

      BindingInfo getBindingInfo();
   }
}
