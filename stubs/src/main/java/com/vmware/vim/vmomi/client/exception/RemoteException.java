/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client.exception;

/** A remote call failed on its way, not at the server. */
public class RemoteException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public RemoteException() {
   }

   public RemoteException(String message, Throwable cause) {
      super(message, cause);
   }
}
