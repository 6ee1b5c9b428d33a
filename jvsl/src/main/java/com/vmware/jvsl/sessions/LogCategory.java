/*
 * Logger category names built as dotted paths from the root "jvsl", so each category sits under
 * its parent.
 */
package com.vmware.jvsl.sessions;

public final class LogCategory {
   public static final String JVSL = "jvsl";
   public static final String JVSL_SESSIONS = JVSL + ".sessions";
   public static final String JVSL_SECURITY = JVSL + ".security";
   public static final String JVSL_SECURITY_AUTHENTICATION = JVSL_SECURITY + ".authentication";
   public static final String JVSL_SECURITY_AUTHORIZATION = JVSL_SECURITY + ".authorization";
   /**
    * Builds on the authorization name, giving "jvsl.security.authorization.methodcall".
    */
   public static final String JVSL_SECURITY_METHODCALL = JVSL_SECURITY_AUTHORIZATION + ".methodcall";
}
