/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.core.exception;

/** A value could not be turned into, or read back from, its wire form. */
public class UnmarshallException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public UnmarshallException(String message, Throwable cause) {
      super(message, cause);
   }
}
