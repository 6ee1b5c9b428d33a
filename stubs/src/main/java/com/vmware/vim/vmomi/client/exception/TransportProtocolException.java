/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client.exception;

/** The transport answered with an error status. */
public class TransportProtocolException extends ProtocolException {
   private static final long serialVersionUID = 1L;

   public TransportProtocolException(String message) {
      super(message);
   }
}
