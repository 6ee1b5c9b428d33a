/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.exception.ConnectionException;

/** Turns what the HTTP layer throws into the client's own exceptions. */
public final class ClientExceptionTranslator {
   private ClientExceptionTranslator() {
   }

   public static RuntimeException translate(Exception e) {
      if (e instanceof RuntimeException) {
         return (RuntimeException) e;
      }
      return new ConnectionException(e.getMessage(), e);
   }
}
