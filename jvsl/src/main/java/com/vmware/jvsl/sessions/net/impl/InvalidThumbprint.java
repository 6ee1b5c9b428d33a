package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.sessions.JvslException;

public class InvalidThumbprint extends JvslException {
   /**
    * Each constructor passes its arguments straight to JvslException.
    */
   public InvalidThumbprint() {}

   public InvalidThumbprint(String message) {
      super(message);
   }

   public InvalidThumbprint(String message, Throwable cause) {
      super(message, cause);
   }
}
