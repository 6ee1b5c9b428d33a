/*
 * A checked ExecutionException subtype used to signal that a connection has gone stale. It adds no
 * state or behaviour of its own. Its four constructors pass the message and cause straight to the
 * matching ExecutionException constructors, so callers can catch it separately from other
 * execution failures.
 */
package com.vmware.jvsl.sessions.net.impl;

import java.util.concurrent.ExecutionException;

/**
 * ExecutionException signaling a stale connection.
 * *INTERNAL USE ONLY*
 */
public class StaleConnectionHandler extends ExecutionException {
   /**
    * A fixed serial id keeps serialized instances compatible as long as the class shape is
    * unchanged.
    */
   private static final long serialVersionUID = 7304504060138634533L;

   /**
    * Instantiates new StaleConnectionHandler.
    */
   public StaleConnectionHandler() {
      super();
   }

   /**
    * Instantiates new StaleConnectionHandler with message.
    * 
    * @param message The message.
    */
   public StaleConnectionHandler(String message) {
      super(message);
   }

   /**
    * Instantiates new StaleConnectionHandler with message and cause throwable.
    * 
    * @param message The message.
    * @param cause   The cause throwable.
    */
   public StaleConnectionHandler(String message, Throwable cause) {
      super(message, cause);
   }

   /**
    * Instantiates new StaleConnectionHandler with cause throwable.
    * 
    * @param cause The cause throwable.
    */
   public StaleConnectionHandler(Throwable cause) {
      super(cause);
   }
}
