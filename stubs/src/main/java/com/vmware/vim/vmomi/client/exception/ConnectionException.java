/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client.exception;

/** The server could not be reached, or the connection broke. */
public class ConnectionException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public ConnectionException(String message, Throwable cause) {
      super(message, cause);
   }
}
