/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client.ext;

/** Sees, and may replace, the result or the fault of each call. */
public interface ResultInterceptor {
   Object handleReturnVal(Object returnVal, InvocationContext context);

   Exception handleSoapFault(Exception fault, InvocationContext context);

   Exception handleException(Exception exception, InvocationContext context);
}
