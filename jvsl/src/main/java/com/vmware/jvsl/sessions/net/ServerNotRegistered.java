/*
 * Checked exception whose constructors pass message and cause straight to Exception; the
 * cause-only form takes its message from the cause's toString.
 */
package com.vmware.jvsl.sessions.net;

public class ServerNotRegistered extends Exception {

   private static final long serialVersionUID = 3566395350222587887L;

   public ServerNotRegistered() {
      super();
   }

   public ServerNotRegistered(Exception ex) {
      super(ex);
   }

   public ServerNotRegistered(String string, Exception ex) {
      super(string, ex);
   }
}
