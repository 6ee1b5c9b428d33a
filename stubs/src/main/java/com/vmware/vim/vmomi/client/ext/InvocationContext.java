/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client.ext;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.core.RequestContext;

import java.lang.reflect.Method;

/** What a call is about: its target, its method, its transport and the stub's own context. */
public interface InvocationContext {
   RequestContext getStubRequestContext();

   ManagedObjectReference getMoRef();

   Method getMethod();

   ProtocolBinding getBinding();
}
