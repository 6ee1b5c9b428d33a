/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

/**
 * A verifier that sees the whole server chain and has the last word: onSuccess is called after
 * verify with its result, and throwing rejects the server.
 */
public interface ThumbprintVerifierExt extends ThumbprintVerifier {
   void onSuccess(X509Certificate[] chain, String thumbprint, ThumbprintVerifier.Result result, boolean trusted,
         boolean assertsVerified) throws SSLException;

   /** The digest the thumbprint given to verify and onSuccess is computed with. */
   String getDigestAlgorithm();
}
