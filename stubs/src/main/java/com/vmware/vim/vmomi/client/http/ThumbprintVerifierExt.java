/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

/** A verifier that also sees the whole chain once the thumbprint check is done. */
public interface ThumbprintVerifierExt extends ThumbprintVerifier {
   void onSuccess(X509Certificate[] chain, String thumbprint, Result verifyResult, boolean trusted,
         boolean headerIpsMatchTarget) throws SSLException;

   /** The digest the thumbprint given to verify() is computed with. */
   String getDigestAlgorithm();
}
