/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vapi.core;

import java.util.Map;

/** What travels with a vAPI call: application data and the caller's security context. */
public class ExecutionContext {
   private final Map<String, String> applicationData;
   private final SecurityContext securityContext;

   public ExecutionContext(SecurityContext securityContext) {
      this(null, securityContext);
   }

   public ExecutionContext(Map<String, String> applicationData, SecurityContext securityContext) {
      this.applicationData = applicationData;
      this.securityContext = securityContext;
   }

   public Map<String, String> retrieveApplicationData() { return applicationData; }
   public SecurityContext retrieveSecurityContext() { return securityContext; }

   /** How the caller proves who it is. */
   public interface SecurityContext {
   }
}
