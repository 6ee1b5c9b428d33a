/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client.http;

import java.security.KeyStore;

/** Transport settings of a client: TLS, timeouts, proxy, client certificate. */
public class HttpConfiguration {
   private String[] enabledProtocols;
   private int timeoutMs;
   private int connectTimeoutMs;
   private String defaultProxyHost;
   private int defaultProxyPort;
   private String defaultProxyScheme;
   private ThumbprintVerifier thumbprintVerifier;
   private KeyStore keyStore;
   private KeyStore trustStore;
   private int maxConnections;
   private final KeyStoreConfig keyStoreConfig = new KeyStoreConfig();

   public String[] getEnabledProtocols() { return enabledProtocols; }
   public void setEnabledProtocols(String[] enabledProtocols) { this.enabledProtocols = enabledProtocols; }
   public int getTimeoutMs() { return timeoutMs; }
   public void setTimeoutMs(int timeoutMs) { this.timeoutMs = timeoutMs; }
   public int getConnectTimeoutMs() { return connectTimeoutMs; }
   public void setConnectTimeoutMs(int connectTimeoutMs) { this.connectTimeoutMs = connectTimeoutMs; }
   public String getDefaultProxyHost() { return defaultProxyHost; }
   public int getDefaultProxyPort() { return defaultProxyPort; }
   public String getDefaultProxyScheme() { return defaultProxyScheme; }

   public void setDefaultProxy(String host, int port, String scheme) {
      this.defaultProxyHost = host;
      this.defaultProxyPort = port;
      this.defaultProxyScheme = scheme;
   }

   public ThumbprintVerifier getThumbprintVerifier() { return thumbprintVerifier; }
   public void setThumbprintVerifier(ThumbprintVerifier verifier) { this.thumbprintVerifier = verifier; }
   public KeyStore getKeyStore() { return keyStore; }
   public void setKeyStore(KeyStore keyStore) { this.keyStore = keyStore; }
   public KeyStoreConfig getKeyStoreConfig() { return keyStoreConfig; }
   public KeyStore getTrustStore() { return trustStore; }
   public void setTrustStore(KeyStore trustStore) { this.trustStore = trustStore; }
   public int getMaxConnections() { return maxConnections; }
   public void setMaxConnections(int maxConnections) { this.maxConnections = maxConnections; }

   /** Which entry of the key store is the client certificate, and how to open it. */
   public static class KeyStoreConfig {
      private String keyAlias;
      private String keyPassword;
      private String keyStoreType;

      public String getKeyAlias() { return keyAlias; }
      public void setKeyAlias(String keyAlias) { this.keyAlias = keyAlias; }
      public String getKeyPassword() { return keyPassword; }
      public void setKeyPassword(String keyPassword) { this.keyPassword = keyPassword; }
      public String getKeyStoreType() { return keyStoreType; }
      public void setKeyStoreType(String keyStoreType) { this.keyStoreType = keyStoreType; }
   }

   public static class Factory {
      private Factory() {
      }

      public static HttpConfiguration newInstance() {
         return new HttpConfiguration();
      }
   }
}
