/*
 * Result interceptor whose three hooks return their input unchanged, so installing it leaves
 * return values, SOAP faults and client exceptions as they were.
 */
package com.vmware.jvsl.result.interceptor;

import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;

/**
 * Base result interceptor that passes return values, faults and exceptions
 * through unchanged.
 */
public class VlsiResultInterceptor implements ResultInterceptor {

   /**
    * The host address and server type are stored for subclasses; none of the methods here read
    * them.
    */
   protected final String hostAddress;

   protected final ServerType serverType;

   public VlsiResultInterceptor(String hostAddress, ServerType serverType) {
      this.hostAddress = hostAddress;
      this.serverType = serverType;
   }

   @Override
   public Object handleReturnVal(Object returnVal, InvocationContext ctx) {
      return returnVal;
   }

   @Override
   public Exception handleSoapFault(Exception fault, InvocationContext ctx) {
      return fault;
   }

   @Override
   public Exception handleException(Exception clientEx, InvocationContext ctx) {
      return clientEx;
   }
}
