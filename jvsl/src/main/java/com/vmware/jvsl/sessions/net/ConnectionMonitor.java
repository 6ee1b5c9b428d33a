package com.vmware.jvsl.sessions.net;

/**
 * Interface for receiving connection state notifications.
 *
 */
public interface ConnectionMonitor {
   /**
    * Called after connection is closed.
    *
    * @param server
    *           host name or IP address of the server
    */
   void onDisconnect(String server);

   /**
    * Called after connection was established.
    *
    * @param server
    *           host name or IP address of the server
    */
   void onConnect(String server);

   /**
    * Called after certificate used by server changed.
    *
    * @param server
    *           host name or IP address of the server
    */
   void onCertificateChange(String server);
}
