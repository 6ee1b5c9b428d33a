/*
 * Checked exception for the sessions package; it adds no state or behavior beyond what Exception
 * provides.
 */
package com.vmware.jvsl.sessions;

public class JvslException extends Exception {

   private static final long serialVersionUID = 4041249850622729910L;

   public JvslException() {
      super();
   }

   public JvslException(String message) {
      super(message);
   }

   public JvslException(String message, Throwable cause) {
      super(message, cause);
   }
}
