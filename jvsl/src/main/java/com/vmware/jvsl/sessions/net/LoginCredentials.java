package com.vmware.jvsl.sessions.net;

/**
 * Interface to access user name and password for logging into a server when
 * creating the server instance. One possible implementation may prompt the user
 * to enter the required credentials by a login dialog when needed.
 *
 */
public interface LoginCredentials {
   /**
    * Get the user name for logging into the server.
    *
    * @return The user name of the credentials.
    */
   String getUsername();

   /**
    * Set the user name for logging into a server.
    *
    * @param username The user name of the credentials.
    */
   void setUsername(String username);

   /**
    * Get the password for logging into the server.
    *
    * @return The password of the credentials.
    */
   String getPassword();

   /**
    * Set the password for logging into a server.
    *
    * @param password The password of the credentials.
    */
   void setPassword(String password);
}
