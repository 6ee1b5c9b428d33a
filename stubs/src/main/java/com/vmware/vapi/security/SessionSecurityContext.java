/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vapi.security;

import com.vmware.vapi.core.ExecutionContext.SecurityContext;

/** A caller known by a vAPI session id. */
public class SessionSecurityContext implements SecurityContext {
   private final char[] sessionId;

   public SessionSecurityContext(char[] sessionId) {
      this.sessionId = sessionId;
   }

   public char[] getSessionId() { return sessionId; }
}
