/*
 * Checks which operations a session may serve. A SystemSession accepts any operation id. An SSO
 * session built with the flag set and one running operation accepts only ids matching that
 * operation, and it still exposes the login handler it was given.
 */
package com.vmware.jvsl.security.authentication;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.jvsl.sessions.net.impl.vc.LoginHandler;
import com.vmware.jvsl.sessions.net.impl.vc.LoginHandlerSupplier;
import com.vmware.jvsl.sessions.net.impl.vc.TokenLoginHandler;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

class UserSessionTest {

   @Test
   void loggedOutSessionServesOnlyItsRunningOperations() {
      Calendar now = Calendar.getInstance();
      LoginHandler handler = new TokenLoginHandler(null, "en");
      // "op-1" is accepted although the list holds "op-1-HMS-3", so eligibility matches on part of
      // each entry rather than on the whole string, and "op-2" is refused.
      UserSession loggedOut = new SsoUserSessionImpl("k1", "user", "User", now, now, "en", null, null, handler,
            true, new String[] {"op-1-HMS-3"});

      assertTrue(new SystemSession().isEligibleForOperation("op-9"));
      assertTrue(loggedOut.isEligibleForOperation("op-1"));
      assertFalse(loggedOut.isEligibleForOperation("op-2"));
      assertSame(handler, ((LoginHandlerSupplier) loggedOut).getLoginHandler());
   }
}
