/*
 * Lists two ways of establishing trust: a trusted certificate or a certificate thumbprint.
 */
package com.vmware.jvsl.sessions.net;

public enum TrustMethod {
   TrustedCertificate,
   CertificateThumbprint;
}
