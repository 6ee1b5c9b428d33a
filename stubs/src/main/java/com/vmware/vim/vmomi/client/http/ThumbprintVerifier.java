/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client.http;

/** Decides whether a server certificate, known by its thumbprint, is the expected one. */
public interface ThumbprintVerifier {
   Result verify(String thumbprint);

   enum Result {
      MATCH, MISMATCH
   }
}
