/*
 * Checks a server's TLS certificate against a configured host and an expected thumbprint. verify
 * always reports a match, so the real decision is made in onSuccess: a trusted chain that passes
 * CertificateValidator is accepted; otherwise the expected thumbprint must match. Equality and
 * hashing use only the expected thumbprint.
 */
package com.vmware.jvsl.sessions.net;

import com.vmware.jvsl.util.CertificateValidator;
import com.vmware.jvsl.util.SslUtil;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifierExt;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * {@link ThumbprintVerifier} that only allows a given
 * thumbprint.
 */
@Configurable
public class SingleThumbprintVerifier implements ThumbprintVerifierExt {

   private final static Logger LOG = LoggerFactory.getLogger(SingleThumbprintVerifier.class);

   private String hostName;

   private String thumbprint;

   public SingleThumbprintVerifier(String hostName, String thumbprint) {
      this.hostName = hostName;
      this.thumbprint = thumbprint;
   }

   /**
    * Returning MATCH unconditionally defers every decision to onSuccess, which sees the full
    * chain.
    */
   @Override
   public Result verify(String thumbprint) {
      return ThumbprintVerifier.Result.MATCH;
   }

   @Override
   public void onSuccess(X509Certificate[] certChain, String thumbprint, Result verifyResult, boolean trusted, boolean assertsVerified)
   throws SSLException {
      if (!doVerification(certChain, thumbprint, trusted)) {
         throw new SSLException("Certificate for host " + hostName + " could not be verified");
      }
   }

   /**
    * Performs thumbprint verification using:
    * <ul>
    *    <li>certificate chain and the truststore at the HMS side</li>
    *    <li>thumbprint of the leaf certificate</li>
    * </ul>
    *
    * @param thumbprint thumbprint, it can be SHA1 or SHA256
    * @param trusted true if the certificate chain is trusted using HMS truststore, false otherwise
    * @param chain  server certificate chain
    * @throws SSLException
    */
   protected boolean doVerification(X509Certificate[] chain, String thumbprint, boolean trusted) throws SSLException {
      // Order matters: chain validation is tried first and only when the caller marks the chain
      // trusted. A validation failure is logged and falls through to the thumbprint check. It
      // returns false when the chain is null, or when validation did not succeed and no expected
      // thumbprint is set.
      if (chain != null) {
         if (trusted) {
            try {
               CertificateValidator.validate(hostName, chain);
               return true;
            } catch (Exception e) {
               LOG.info("Failed to validate certificate chain for " + hostName +
                     " against HMS truststore. Error message: " + e.getMessage());
            }
         }
         if (this.thumbprint != null) {
            String thumb = calculateThumbprint(thumbprint, chain);
            // Both digests are compared, ignoring case, so an expected thumbprint stored in either
            // form is accepted. For example, if the presented thumbprint is SHA-1, thumb is the
            // SHA-256 of the leaf. The expected value may match either that or the presented SHA-1
            // string.
            if (this.thumbprint.equalsIgnoreCase(thumb) || this.thumbprint.equalsIgnoreCase(thumbprint)) {
               LOG.info("Thumbprint " + this.thumbprint + " for host " + hostName + " is trusted.");
               return true;
            } else {
               throw new SSLException("Certificate thumbprint mismatch, expected: " + this.thumbprint
                     + " but encountered:" + thumb + " or " + thumbprint);
            }
         }
      } else {
         LOG.info("Certificate chain is null, no verification is done.");
      }
      return false;
   }

   /**
    * Computes the leaf's digest in the other algorithm from the presented thumbprint: SHA-256 when
    * it is SHA-1, SHA-1 otherwise. Encoding or algorithm errors are logged and rethrown as
    * SSLException.
    */
   protected String calculateThumbprint(String thumbprint, X509Certificate[] chain) throws SSLException {
      try {
         return SslUtil.isSHA1Thumbprint(thumbprint)
               ? SslUtil.calcThumbprint(chain[0], "SHA-256")
               : SslUtil.calcThumbprint(chain[0], "SHA1");
      } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
         LOG.error(e.getMessage());
         throw new SSLException(e);
      }
   }

   @Override
   public String getDigestAlgorithm() {
      return "SHA-256";
   }

   /**
    * Consistent with equals: only thumbprint counts, and a null thumbprint hashes to 31.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((thumbprint == null) ? 0 : thumbprint.hashCode());
      return result;
   }

   /**
    * hostName is ignored, so two verifiers for different hosts with the same thumbprint are equal.
    */
   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (getClass() != obj.getClass()) {
         return false;
      }
      SingleThumbprintVerifier other = (SingleThumbprintVerifier) obj;
      if (thumbprint == null) {
         if (other.thumbprint != null) {
            return false;
         }
      } else if (!thumbprint.equals(other.thumbprint)) {
         return false;
      }
      return true;
   }
}
