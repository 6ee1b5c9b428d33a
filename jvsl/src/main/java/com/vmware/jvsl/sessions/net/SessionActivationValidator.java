/*
 * Server-side activation check that never rejects a call. It attaches the caller's session, when
 * one is found, and the request context to the handling thread through ThreadLocalStorage.
 */
package com.vmware.jvsl.sessions.net;

import com.vmware.jvsl.security.authentication.UserSession;
import com.vmware.jvsl.security.authentication.UserSessionLookup;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationValidator;

public class SessionActivationValidator implements ActivationValidator {

   private final UserSessionLookup sessionLookup;

   /**
    * Creates a new instance.
    */
   public SessionActivationValidator(UserSessionLookup sessionLookup) {
      this.sessionLookup = sessionLookup;
   }

   @Override
   public void validate(Activation activation, Future activationFuture) {
      final UserSession session = sessionLookup.findUserSession(activation);
      // With no matching session, the last-active time is not touched and the thread's session is
      // left as it was. The request context below and setValid still run.
      if (session != null) {
         sessionLookup.updateLastActiveTime(activation);
         ThreadLocalStorage.setSession(session);
      }

      ThreadLocalStorage.setRequestContext(activation.getRequest().getRequestContext());

      activationFuture.setValid();
   }
}
