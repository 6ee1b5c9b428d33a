/*
 * Produces the request context for each vmomi client call. The context carried by the stub is
 * merged with one from the overridable supplyRequestContext, and an operationID is guaranteed. The
 * ID comes from the merged context, otherwise from DiagnosticContext, otherwise from a fresh
 * random UUID. A generated UUID is logged as a warning along with the call's target.
 */
package com.vmware.jvsl.util;

import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestContextProviderImpl implements RequestContextProvider {

   private static final Logger logger = LoggerFactory.getLogger(RequestContextProviderImpl.class);

   @Override
   public RequestContext getRequestContext(InvocationContext invocationContext) {
      // Resolve the request context, i.e. use both the request context
      // stored in the invocationContext and the one supplied by this provider.
      RequestContext stubContext = invocationContext.getStubRequestContext();
      RequestContext ctx = resolveRequestContext(stubContext);
      // If no operationId is set, take it from the diagnostic context or generate a random one.
      if (!ctx.containsKey("operationID")) {
         String opId = DiagnosticContext.getDiagnosticContext().getOperationId();
         if (opId == null) {
            opId = UUID.randomUUID().toString();
            logger.warn(
                  "Generating operation id for request (MoRef: '{}', method: '{}', endpointUri: '{}', operationID: '{}')",
                  invocationContext.getMoRef(), invocationContext.getMethod().getName(),
                  invocationContext.getBinding().getEndpointUri(), opId);
         }
         ctx.put("operationID", opId);
      }
      return ctx;
   }

   private RequestContext resolveRequestContext(RequestContext stubContext) {
      RequestContext suppliedContext = supplyRequestContext();
      // With no stub context, the supplied context itself is returned and receives the operationID
      // put by the caller.
      if (stubContext == null) {
         return suppliedContext;
      }
      // Merge the provider supplied context into a copy of the invocation context;
      // on conflicting values the supplied value wins.
      RequestContext resolvedContext = stubContext.clone();
      // A key only in the supplied context is added, and keys only in the stub context are kept. A
      // key in both takes the supplied value, with a warning when the two differ. The merge
      // targets stubContext.clone() rather than stubContext itself.
      suppliedContext.forEach((key, value) -> resolvedContext.merge(key, value, (invocationCtxValue,
            suppliedCtxValue) -> {
         if (!suppliedCtxValue.equals(invocationCtxValue)) {
            logger.warn("Existing stub invocation context value for key: '{}' value: '{}' doesn't match supplied request context value: '{}'. Using the supplied value.",
                  key, invocationCtxValue, suppliedCtxValue);
         }
         return suppliedCtxValue;
      }));
      return resolvedContext;
   }

   /**
    * Override this method to provide a different request context.
    */
   protected RequestContext supplyRequestContext() {
      // The default supplies an empty context, so only the stub values and the operationID end up
      // in the result.
      return new RequestContextImpl();
   }
}
