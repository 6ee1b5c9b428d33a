/*
 * Mutable holder for the address, port, thumbprint and credentials used when connecting to or
 * setting a server. The fields are public, so callers can change them without going through the
 * setters. toString renders every field for diagnostics.
 */
package com.vmware.jvsl.sessions.net;

/**
 * Class to access connection specific parameters when setting or connecting a
 * server.
 */
public class ConnectionParamsImpl implements ConnectionParams {

   public String address;

   /**
    * Boxed Integer, so a port that was never set reads as null rather than zero.
    */
   public Integer port;

   public String thumbprint;

   public LoginCredentials credentials;

   @Override
   public String getAddress() {
      return address;
   }

   @Override
   public void setAddress(String address) {
      this.address = address;
   }

   @Override
   public Integer getPort() {
      return port;
   }

   @Override
   public void setPort(Integer port) {
      this.port = port;
   }

   @Override
   public String getThumbprint() {
      return this.thumbprint;
   }

   @Override
   public void setThumbprint(String thumbprint) {
      this.thumbprint = thumbprint;
   }

   @Override
   public LoginCredentials getCredentials() {
      return credentials;
   }

   @Override
   public void setCredentials(LoginCredentials credentials) {
      this.credentials = credentials;
   }

   @Override
   public String toString() {
      StringBuilder objString = new StringBuilder(160);
      objString.append(this.getClass().getCanonicalName());
      objString.append(":\n");
      objString.append("address");
      objString.append(" = ");
      objString.append(this.address);
      objString.append(",\n");
      objString.append("port");
      objString.append(" = ");
      objString.append(this.port);
      objString.append(",\n");
      objString.append("thumbprint");
      objString.append(" = ");
      objString.append(this.thumbprint);
      objString.append(",\n");
      objString.append("credentials");
      objString.append(" = ");
      // Credentials are written only as class name and hex hash code, so the username and password
      // are not printed; a null value prints as the word null.
      if (this.credentials == null) {
         objString.append("null");
      } else {
         objString.append(this.credentials.getClass().getName());
         objString.append("@");
         objString.append(Integer.toHexString(this.credentials.hashCode()));
      }
      // Appends Object.toString for this instance, which adds the class name and hex hash code
      // once more.
      objString.append("\ninherited from ");
      objString.append(super.toString());
      return objString.toString();
   }
}
