/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.core.exception;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

/** The server certificate was not accepted; it carries the chain that was presented. */
public class CertificateValidationException extends SSLException {
   private static final long serialVersionUID = 1L;
   private final X509Certificate[] certificateChain;
   private final String thumbprint;
   private final boolean trusted;

   public CertificateValidationException(String message, X509Certificate[] certificateChain, String thumbprint,
         boolean trusted, Throwable cause) {
      super(message, cause);
      this.certificateChain = certificateChain;
      this.thumbprint = thumbprint;
      this.trusted = trusted;
   }

   public X509Certificate[] getCertificateChain() { return certificateChain; }
   public String getThumbprint() { return thumbprint; }
   public boolean isTrusted() { return trusted; }
}
