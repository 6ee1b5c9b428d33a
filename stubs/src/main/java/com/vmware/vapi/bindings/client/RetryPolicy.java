/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vapi.bindings.client;

import com.vmware.vapi.core.ExecutionContext;

/** Decides whether a failed call is made again, and with which settings. */
public interface RetryPolicy {
   /** @return the settings of the next attempt, or null for no retry */
   RetrySpec onInvocationError(RuntimeException error, RetryContext context, int invocationAttempt);

   class RetrySpec {
      private final InvocationConfig invocationConfig;

      public RetrySpec(InvocationConfig invocationConfig) {
         this.invocationConfig = invocationConfig;
      }

      public InvocationConfig getInvocationConfig() { return invocationConfig; }
   }

   /** The failed call. */
   interface RetryContext {
      ExecutionContext getExecutionContext();

      String getServiceId();

      String getOperationId();

      Object getInput();
   }
}
