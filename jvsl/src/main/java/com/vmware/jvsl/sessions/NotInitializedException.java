package com.vmware.jvsl.sessions;

/** A record the library needs (such as the local site or the local VC) has not been stored yet. */
public class NotInitializedException extends JvslRuntimeException {
   private static final long serialVersionUID = 1L;

   public NotInitializedException(String message) {
      super(message);
   }
}
