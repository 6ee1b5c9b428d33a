/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.core.exception;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

/** The server certificate was not accepted. */
public class CertificateValidationException extends SSLException {
   private static final long serialVersionUID = 1L;
   private final X509Certificate[] certificateChain;

   public CertificateValidationException(String message, X509Certificate[] chain, String thumbprint, boolean trusted,
         Throwable cause) {
      super(message, cause);
      this.certificateChain = chain;
   }

   public X509Certificate[] getCertificateChain() { return certificateChain; }
}
