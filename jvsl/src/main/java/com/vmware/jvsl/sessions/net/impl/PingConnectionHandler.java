package com.vmware.jvsl.sessions.net.impl;

import java.util.function.Consumer;

/**
 * Operations on one connection used for liveness checks. connect returns a string and can throw
 * StaleConnectionHandler. Both pings report success as a boolean, and pingServer passes otherwise
 * unhandled errors to the given consumer.
 */
public interface PingConnectionHandler {
   /**
    * Get string representation of the server address.
    */
   String getServerString();

   /**
    * Connect to the server.
    */
   String connect() throws StaleConnectionHandler, Exception;

   /**
    * Ping the server.
    */
   boolean pingServer(Consumer<Exception> unhandledErrorHandler);

   /**
    * Ping the session.
    */
   boolean pingSession();

   /**
    * Get the session id.
    */
   String getSessionId();

   /**
    * Stop the ping connection handler.
    */
   void stop();
}
