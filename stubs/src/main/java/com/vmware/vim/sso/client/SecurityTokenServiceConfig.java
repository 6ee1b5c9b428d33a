/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.sso.client;

import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** Where the STS is, which certificates to trust, and the key pair of holder-of-key requests. */
public final class SecurityTokenServiceConfig {
   private final ConnectionConfig connectionConfig;
   private final X509Certificate[] trustedRootCertificates;
   private final X509Certificate samlTokenSigningCertificate;
   private final HolderOfKeyConfig holderOfKeyConfig;

   public SecurityTokenServiceConfig(ConnectionConfig connectionConfig, X509Certificate[] trustedRootCertificates,
         X509Certificate samlTokenSigningCertificate, HolderOfKeyConfig holderOfKeyConfig) {
      this.connectionConfig = connectionConfig;
      this.trustedRootCertificates = trustedRootCertificates;
      this.samlTokenSigningCertificate = samlTokenSigningCertificate;
      this.holderOfKeyConfig = holderOfKeyConfig;
   }

   public ConnectionConfig getConnectionConfig() { return connectionConfig; }
   public X509Certificate[] getTrustedRootCertificates() { return trustedRootCertificates; }
   public X509Certificate getSamlTokenSigningCertificate() { return samlTokenSigningCertificate; }
   public HolderOfKeyConfig getHolderOfKeyConfig() { return holderOfKeyConfig; }

   public static final class ConnectionConfig {
      private final URL url;
      private final X509Certificate[] trustedCertificates;
      private final String userName;
      private final String password;
      private final boolean tokenDelegationSupport;

      public ConnectionConfig(URL url, X509Certificate[] trustedCertificates, String userName, String password,
            boolean tokenDelegationSupport) {
         this.url = url;
         this.trustedCertificates = trustedCertificates;
         this.userName = userName;
         this.password = password;
         this.tokenDelegationSupport = tokenDelegationSupport;
      }

      public URL getUrl() { return url; }
      public X509Certificate[] getTrustedCertificates() { return trustedCertificates; }
      public String getUserName() { return userName; }
      public String getPassword() { return password; }
      public boolean isTokenDelegationSupport() { return tokenDelegationSupport; }
   }

   public static final class HolderOfKeyConfig {
      private final PrivateKey privateKey;
      private final X509Certificate certificate;
      private final String signatureAlgorithm;

      public HolderOfKeyConfig(PrivateKey privateKey, X509Certificate certificate, String signatureAlgorithm) {
         this.privateKey = privateKey;
         this.certificate = certificate;
         this.signatureAlgorithm = signatureAlgorithm;
      }

      public PrivateKey getPrivateKey() { return privateKey; }
      public X509Certificate getCertificate() { return certificate; }
      public String getSignatureAlgorithm() { return signatureAlgorithm; }
   }
}
