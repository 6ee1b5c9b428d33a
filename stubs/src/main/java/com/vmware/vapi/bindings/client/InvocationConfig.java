/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vapi.bindings.client;

import com.vmware.vapi.core.ExecutionContext;

/** Per-call settings: the execution context the call runs with. */
public class InvocationConfig {
   private final ExecutionContext executionContext;

   public InvocationConfig(ExecutionContext executionContext) {
      this.executionContext = executionContext;
   }

   public ExecutionContext getExecutionContext() { return executionContext; }
}
