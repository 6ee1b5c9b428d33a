package com.vmware.jvsl.sessions.net;

import com.vmware.jvsl.util.RequestContextProviderImpl;
import com.vmware.vim.vmomi.core.RequestContext;

/**
 * A request context provider that supplies the existing
 * {@link RequestContext} associated with the current thread (extracted from
 * the {@link ThreadLocalStorage}) and, in case it is missing, the
 * {@link RequestContext} supplied by the parent.
 *
 * @see RequestContextProviderImpl#supplyRequestContext()
 */
public class ExistingRequestContextProviderImpl extends RequestContextProviderImpl {

   @Override
   protected RequestContext supplyRequestContext() {
      final RequestContext requestContext = ThreadLocalStorage.getRequestContext();

      return (requestContext != null) ?
               requestContext :
               super.supplyRequestContext();
   }

}
