package com.vmware.jvsl.sessions.net;

/**
 * Exception thrown when a required context is not available.
 *
 */
public class ContextUnavailableException extends RuntimeException {

   public ContextUnavailableException(String msg, Throwable ex) {
      super(msg, ex);
   }

   public ContextUnavailableException(Throwable ex) {
      this(ex.getMessage(), ex);
   }

   public ContextUnavailableException(String msg) {
      super(msg);
   }
}
