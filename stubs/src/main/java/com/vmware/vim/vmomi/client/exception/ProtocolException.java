/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client.exception;

/** The server answered, but not in the protocol's terms. */
public class ProtocolException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public ProtocolException(String message) {
      super(message);
   }

   public ProtocolException(String message, Throwable cause) {
      super(message, cause);
   }
}
