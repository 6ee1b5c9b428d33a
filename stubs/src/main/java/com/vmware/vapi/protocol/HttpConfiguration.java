/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vapi.protocol;

import java.security.KeyStore;

/** Transport settings of a vAPI connection. */
public final class HttpConfiguration {
   private final int soTimeout;
   private final SslConfiguration sslConfiguration;

   private HttpConfiguration(Builder b) {
      this.soTimeout = b.soTimeout;
      this.sslConfiguration = b.sslConfiguration;
   }

   public int getSoTimeout() { return soTimeout; }
   public SslConfiguration getSslConfiguration() { return sslConfiguration; }

   public static final class Builder {
      private int soTimeout;
      private SslConfiguration sslConfiguration;

      public Builder setSoTimeout(int soTimeoutMs) {
         this.soTimeout = soTimeoutMs;
         return this;
      }

      public Builder setSslConfiguration(SslConfiguration sslConfiguration) {
         this.sslConfiguration = sslConfiguration;
         return this;
      }

      public HttpConfiguration getConfig() {
         return new HttpConfiguration(this);
      }
   }

   public static final class SslConfiguration {
      private final KeyStore trustStore;
      private final boolean hostnameVerificationDisabled;

      private SslConfiguration(Builder b) {
         this.trustStore = b.trustStore;
         this.hostnameVerificationDisabled = b.hostnameVerificationDisabled;
      }

      public KeyStore getTrustStore() { return trustStore; }
      public boolean isHostnameVerificationDisabled() { return hostnameVerificationDisabled; }

      public static final class Builder {
         private KeyStore trustStore;
         private boolean hostnameVerificationDisabled;

         public Builder setTrustStore(KeyStore trustStore) {
            this.trustStore = trustStore;
            return this;
         }

         public Builder disableHostnameVerification() {
            this.hostnameVerificationDisabled = true;
            return this;
         }

         public SslConfiguration getConfig() {
            return new SslConfiguration(this);
         }
      }
   }
}
