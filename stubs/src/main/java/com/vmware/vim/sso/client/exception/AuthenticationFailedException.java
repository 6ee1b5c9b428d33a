/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.sso.client.exception;

/** The STS did not accept the credentials. */
public class AuthenticationFailedException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public AuthenticationFailedException(String message) {
      super(message);
   }
}
