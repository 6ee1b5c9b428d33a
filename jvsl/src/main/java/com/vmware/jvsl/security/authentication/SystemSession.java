/*
 * Builds a fixed session named system with key -1, locale en, no remote servers or running
 * operations, and not logged out.
 */
package com.vmware.jvsl.security.authentication;

import java.util.Calendar;

public class SystemSession extends UserSessionImpl {
   private static final long serialVersionUID = 3904081116372435489L;

   protected final static String SYSTEM = "system";

   public SystemSession() {
      super("-1", SYSTEM, SYSTEM, Calendar.getInstance(), Calendar.getInstance(), "en", null, null, false, null);
   }
}
