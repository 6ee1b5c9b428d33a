package com.vmware.jvsl.sessions.net;

/**
 * Interface to access the address, port, thumbprint, user credentials of a server when connecting
 * to it or setting a server instance.
 */
public interface ConnectionParams {
   /**
    * Get the address of the server.
    *
    * @return The host name or IP address of the server.
    */
   String getAddress();

   /**
    * Set the address of the server.
    *
    * @param address The host name or IP address of the server.
    */
   void setAddress(String address);

   /**
    * Get the port of the server.
    *
    * @return The port of the server.
    */
   Integer getPort();

   /**
    * Set the port of the server.
    *
    * @param port The port of the server.
    */
   void setPort(Integer port);

   /**
    * Gets the certificate thumbprint used for verifying the server.
    *
    * @return the certificate's thumbprint as string
    */
   String getThumbprint();

   /**
    * Optionally set the thumbprint of the server certificate.
    *
    * @param thumbprint
    *           The thumbprint of the server certificate.
    */
   void setThumbprint(String thumbprint);

   /**
    * Get credentials that may be needed to log in to the server when connecting
    * to it. The credentials can be <code>null</code> if there is no
    * authentication needed.
    *
    * @return The credentials for login or <code>null</code>.
    */
   LoginCredentials getCredentials();

   /**
    * Optionally set credentials for logging in the server when connecting to
    * it.
    *
    * @param credentials
    *           The credentials for login or <code>null</code>.
    */
   void setCredentials(LoginCredentials credentials);
}
