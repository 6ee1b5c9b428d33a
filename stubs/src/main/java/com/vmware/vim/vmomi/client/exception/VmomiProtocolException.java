/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client.exception;

/** A call or its answer could not be (un)marshalled; the cause tells which. */
public class VmomiProtocolException extends ProtocolException {
   private static final long serialVersionUID = 1L;

   public VmomiProtocolException(String message, Throwable cause) {
      super(message, cause);
   }
}
