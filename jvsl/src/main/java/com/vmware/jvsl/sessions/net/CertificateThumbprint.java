package com.vmware.jvsl.sessions.net;

import com.vmware.jvsl.sessions.net.impl.InvalidThumbprint;
import com.vmware.jvsl.util.ExceptionAdapter;
import com.vmware.jvsl.util.SslUtil;

import java.security.cert.Certificate;

/**
 * Thumbprint of an SSL certificate. Immutable.
 */
public class CertificateThumbprint {
   /**
    * Upper-case hex string of the certificate thumbprint.
    */
   private final String thumbprint;

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof CertificateThumbprint)) {
         return false;
      }
      CertificateThumbprint secondObj = (CertificateThumbprint) obj;
      return this.thumbprint.equals(secondObj.toString());
   }

   public static boolean equals(CertificateThumbprint thumbprint,
         CertificateThumbprint thumbprintOther) {
      if (thumbprint == null) {
         return thumbprintOther == null;
      }
      return thumbprint.equals(thumbprintOther);
   }

   @Override
   public int hashCode() {
      return this.thumbprint.hashCode();
   }

   /**
    * Factory method to create the specific class instance from hex string
    * repesentation of checksum.
    *
    * @param thumbprint Hex string of the thumbprint; <code>null</code> or blank yields <code>null</code>.
    * @return Certificate thumbprint
    */
   public static CertificateThumbprint fromString(String thumbprint) {
      if (thumbprint == null  || thumbprint.trim().isEmpty()) {
         return null;
      }
      if (!verifyFormat(thumbprint)) {
         throw new ExceptionAdapter(new InvalidThumbprint(
               "The thumbprint provided cannot be '" + thumbprint + "'"));
      }
      return new CertificateThumbprint(thumbprint.toUpperCase());
   }

   /**
    * Factory method to create thumbprint from certificate using SHA-256.
    * @param certificate Certificate.
    * @return Certificate thumbprint.
    */
   public static CertificateThumbprint fromCertificate(Certificate certificate) {
      return fromCertificate(certificate, "SHA-256");
   }

   /**
    * Factory method to create thumbprint from certificate.
    * @param certificate Certificate
    * @param algorithm Digest algorithm, e.g. SHA1, SHA-256, ...
    * @return Certificate thumbprint.
    */
   public static CertificateThumbprint fromCertificate(Certificate certificate, String algorithm) {
      CertificateThumbprint thumbprint = null;
      if (certificate != null) {
         try {
            thumbprint = fromString(SslUtil.calcThumbprint(certificate, algorithm));
         } catch (Exception e) {
            throw new ExceptionAdapter(e);
         }
      }
      return thumbprint;
   }

   @Override
   public String toString() {
      return this.thumbprint;
   }

   // The constructor does no verification; the public factory methods verify the format.
   protected CertificateThumbprint(final String thumbprint) {
      this.thumbprint = thumbprint;
   }

   public static boolean verifyFormat(String thumbprint) {
      return (thumbprint != null) &
             (SslUtil.isSHA1Thumbprint(thumbprint) ||
              SslUtil.isSHA2Thumbprint(thumbprint));
   }
}
