/*
 * Unchecked counterpart of JvslException; it adds no state, and its constructors only pass their
 * arguments to RuntimeException.
 */
package com.vmware.jvsl.sessions;

public class JvslRuntimeException extends RuntimeException {

   private static final long serialVersionUID = 4242972763680910470L;

   public JvslRuntimeException() {
      super();
   }

   public JvslRuntimeException(String message) {
      super(message);
   }

   public JvslRuntimeException(String message, Throwable cause) {
      super(message, cause);
   }

   /**
    * With only a cause, RuntimeException sets the message to the cause's toString(), or null when
    * the cause is null.
    */
   public JvslRuntimeException(Throwable cause) {
      super(cause);
   }
}
