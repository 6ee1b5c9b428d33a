/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

/** Accepts a server certificate by what the ThumbprintVerifier says of its thumbprint. */
public class ThumbprintTrustManager implements X509TrustManager {
   private final KeyStore trustStore;
   private final ThumbprintVerifier verifier;

   public ThumbprintTrustManager(KeyStore trustStore, ThumbprintVerifier verifier) {
      this.trustStore = trustStore;
      this.verifier = verifier;
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      throw new CertificateException("client certificates are not checked here");
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      throw new CertificateException("no thumbprint check in this stand-in yet");
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
   }

   /** Checks the host name of a connection whose certificate this trust manager saw. */
   public class HostnameVerifier implements javax.net.ssl.HostnameVerifier {
      @Override
      public boolean verify(String hostname, SSLSession session) {
         return false;
      }
   }
}
