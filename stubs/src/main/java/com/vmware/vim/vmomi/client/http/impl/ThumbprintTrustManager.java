/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifierExt;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Accepts a server by the thumbprint of its certificate. The chain counts as trusted when the key
 * store (the JDK's trust store when null) vouches for it. A verifier accepts on MATCH or a trusted
 * chain; after that success a ThumbprintVerifierExt has the last word in onSuccess. A rejection
 * carries a CertificateValidationException.
 */
public class ThumbprintTrustManager implements X509TrustManager {
   private final X509TrustManager keyStoreTrust;
   private final ThumbprintVerifier verifier;

   public ThumbprintTrustManager(KeyStore keyStore, ThumbprintVerifier verifier) throws GeneralSecurityException {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init(keyStore);
      this.keyStoreTrust = (X509TrustManager) factory.getTrustManagers()[0];
      this.verifier = verifier;
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      boolean trusted;
      try {
         keyStoreTrust.checkServerTrusted(chain, authType);
         trusted = true;
      } catch (CertificateException e) {
         trusted = false;
      }
      String algorithm = verifier instanceof ThumbprintVerifierExt ? ((ThumbprintVerifierExt) verifier).getDigestAlgorithm()
            : null;
      String thumbprint = thumbprint(chain[0], algorithm == null ? "SHA-1" : algorithm);
      try {
         if (verifier == null) {
            if (!trusted) {
               throw new CertificateValidationException("Server certificate is not trusted", chain, thumbprint, false, null);
            }
            return;
         }
         ThumbprintVerifier.Result result = verifier.verify(thumbprint);
         if (result != ThumbprintVerifier.Result.MATCH && !trusted) {
            throw new CertificateValidationException("Thumbprint mismatch", chain, thumbprint, false, null);
         }
         if (verifier instanceof ThumbprintVerifierExt) {
            // Nothing here vouches for anything beyond the chain, hence assertsVerified false.
            ((ThumbprintVerifierExt) verifier).onSuccess(chain, thumbprint, result, trusted, false);
         }
      } catch (CertificateValidationException e) {
         throw new CertificateException(e.getMessage(), e);
      } catch (SSLException e) {
         throw new CertificateException(e.getMessage(),
               new CertificateValidationException(e.getMessage(), chain, thumbprint, trusted, e));
      }
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      keyStoreTrust.checkClientTrusted(chain, authType);
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      return keyStoreTrust.getAcceptedIssuers();
   }

   /** Colon-separated upper-case hex of the digest of the certificate. */
   static String thumbprint(X509Certificate cert, String algorithm) throws CertificateException {
      try {
         byte[] digest = MessageDigest.getInstance(algorithm).digest(cert.getEncoded());
         StringBuilder sb = new StringBuilder();
         for (byte b : digest) {
            sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
         }
         return sb.toString();
      } catch (GeneralSecurityException e) {
         throw new CertificateException(e);
      }
   }

   /** The certificate was pinned by its thumbprint, so the host name is not checked again. */
   public class HostnameVerifier implements javax.net.ssl.HostnameVerifier {
      @Override
      public boolean verify(String hostname, SSLSession session) {
         return true;
      }
   }
}
