/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.sso.client;

import java.security.cert.X509Certificate;
import java.util.Date;

/** A SAML token issued by the STS. */
public interface SamlToken {
   String getId();

   String getSubject();

   Date getStartTime();

   Date getExpirationTime();

   boolean isRenewable();

   /** The certificate whose key must sign calls made with this (holder-of-key) token. */
   X509Certificate getConfirmationCertificate();

   String toXml();
}
