package com.vmware.jvsl.util;

import com.vmware.jvsl.sessions.JvslRuntimeException;

/** Carries a checked exception through code that may throw only unchecked ones. */
public class ExceptionAdapter extends JvslRuntimeException {
   private static final long serialVersionUID = 1L;

   public ExceptionAdapter(Throwable cause) {
      super(cause);
   }

   public ExceptionAdapter(String message, Throwable cause) {
      super(message, cause);
   }
}
