/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.sso.client.exception;

/** The password is right but has expired. */
public class PasswordExpiredException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public PasswordExpiredException(String message) {
      super(message);
   }
}
