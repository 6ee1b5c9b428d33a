package com.vmware.jvsl.lookupsvc;

import com.vmware.jvsl.sessions.JvslRuntimeException;

/** A Lookup Service search failed or found nothing that fits. */
public class ServiceLookupException extends JvslRuntimeException {
   private static final long serialVersionUID = 1L;

   public ServiceLookupException(String message) {
      super(message);
   }

   public ServiceLookupException(String message, Throwable cause) {
      super(message, cause);
   }
}
