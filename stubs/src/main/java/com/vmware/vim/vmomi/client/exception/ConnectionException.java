/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client.exception;

/** A call did not reach the server or got no answer; the cause tells why. */
public class ConnectionException extends RemoteException {
   private static final long serialVersionUID = 1L;

   public ConnectionException(String message, Throwable cause) {
      super(message, cause);
   }
}
