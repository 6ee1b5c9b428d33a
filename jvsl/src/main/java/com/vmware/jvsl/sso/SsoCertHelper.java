package com.vmware.jvsl.sso;

import com.vmware.jvsl.util.SslUtil;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/** Reads the certificates that SSO and the Lookup Service hand out as base64 DER (PEM headers optional). */
public final class SsoCertHelper {
   private SsoCertHelper() {
   }

   public static X509Certificate[] getCerts(String[] encoded) throws CertificateException {
      X509Certificate[] certs = new X509Certificate[encoded.length];
      for (int i = 0; i < encoded.length; i++) {
         certs[i] = SslUtil.convertPemToX509Certificate(encoded[i]);
      }
      return certs;
   }
}
