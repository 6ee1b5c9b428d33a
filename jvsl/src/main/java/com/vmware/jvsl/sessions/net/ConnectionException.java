package com.vmware.jvsl.sessions.net;

/**
 * Thrown to indicate that a server connection error has occurred.
 */
public class ConnectionException extends Exception {

   private static final long serialVersionUID = 6303937350847853667L;

   /**
    * Address of the server to which the connection attempt is made.
    */
   private String address;

   /**
    * Port of the server to which the connection attempt is made.
    */
   private int port;

   /**
    * The error message that can be used to report the problem to the user.
    */
   private String errorDescription;

   /**
    * Constructor.
    */
   public ConnectionException() {
      super();
   }


   /**
    * Constructor.
    *
    * @param message The error message that can be used to report the problem to
    *                the user.
    */
   public ConnectionException(String message) {
      super(message);
   }


   /**
    * Returns server address.
    *
    * @return Server address.
    */
   public String getAddress() {
      return address;
   }


   /**
    * Sets server address.
    *
    * @param address   Server address.
    */
   public void setAddress(String address) {
      this.address = address;
   }


   /**
    * Returns server port.
    *
    * @return Server port.
    */
   public int getPort() {
      return port;
   }


   /**
    * Sets server port.
    *
    * @param port   Server port.
    */
   public void setPort(int port) {
      this.port = port;
   }


   /**
    * Returns the error message that can be used to report the problem to the
    * user.
    *
    * @return The error message that can be used to report the problem to the
    *         user.
    */
   public String getErrorDescription() {
      return errorDescription;
   }


   /**
    * Sets the error message that can be used to report the problem to the user.
    *
    * @param errorDescription The error message that can be used to report the
    *                         problem to the user.
    */
   public void setErrorDescription(String errorDescription) {
      this.errorDescription = errorDescription;
   }


   @Override
   public String toString() {
      StringBuilder objString = new StringBuilder(120);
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
      objString.append("errorDescription");
      objString.append(" = ");
      objString.append(this.errorDescription);
      objString.append("\ninherited from ");
      objString.append(super.toString());
      return objString.toString();
   }
}
