/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vapi.bindings;

import com.vmware.vapi.bindings.client.RetryPolicy;
import com.vmware.vapi.core.ExecutionContext.SecurityContext;

/** Settings shared by the stubs made with it: who calls, and what happens on errors. */
public class StubConfiguration {
   private SecurityContext securityContext;
   private RetryPolicy retryPolicy;

   public StubConfiguration(SecurityContext securityContext) {
      this.securityContext = securityContext;
   }

   public SecurityContext getSecurityContext() { return securityContext; }
   public void setSecurityContext(SecurityContext securityContext) { this.securityContext = securityContext; }
   public RetryPolicy getRetryPolicy() { return retryPolicy; }
   public void setRetryPolicy(RetryPolicy retryPolicy) { this.retryPolicy = retryPolicy; }
}
