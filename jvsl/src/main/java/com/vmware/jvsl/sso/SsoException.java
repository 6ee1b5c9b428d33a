package com.vmware.jvsl.sso;

import com.vmware.jvsl.sessions.JvslRuntimeException;

/** A call to SSO (STS or SSO admin) failed. */
public class SsoException extends JvslRuntimeException {
   private static final long serialVersionUID = 1L;

   public SsoException(Throwable cause) {
      super(cause);
   }

   public SsoException(String message, Throwable cause) {
      super(message, cause);
   }
}
