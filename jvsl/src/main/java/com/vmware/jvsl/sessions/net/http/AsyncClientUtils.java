/*
 * Builds Apache NIO asynchronous HTTP clients whose TLS trust is decided by a
 * ThumbprintTrustManager made from a key store and a thumbprint verifier. createClient goes
 * through createConnectionManager, which builds an SSL context, an I/O reactor with socket and
 * connect timeouts, and an http/https scheme registry. It wraps these in a pooling connection
 * manager, and the client also gets a default request config with no proxy. Timeouts are read from
 * a fresh TimeoutConfigs instance each time one is needed.
 */
package com.vmware.jvsl.sessions.net.http;

import com.vmware.jvsl.util.DefaultConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.conn.NHttpClientConnectionManager;
import org.apache.http.nio.conn.NoopIOSessionStrategy;
import org.apache.http.nio.conn.SchemeIOSessionStrategy;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOReactorException;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Value;

public class AsyncClientUtils {
   private static final int DEFAULT_SOCKET_TIMEOUT = 30000;
   private static final int DEFAULT_CONNECT_TIMEOUT = 30000;

   private static CloseableHttpAsyncClient createClientInt(KeyStore keyStore, ThumbprintVerifier verifier) throws IOException, GeneralSecurityException {
      return createClientInt(createConnectionManager(keyStore, verifier));
   }

   /**
    * Passing null to createRequestConfig gives the client's default request config no proxy host.
    */
   private static CloseableHttpAsyncClient createClientInt(NHttpClientConnectionManager connectionManager) {
      return HttpAsyncClients.custom().setConnectionManager(connectionManager).setDefaultRequestConfig(createRequestConfig(null)).build();
   }

   private static PoolingNHttpClientConnectionManager createConnectionManager(KeyStore keyStore, ThumbprintVerifier verifier) throws IOException, GeneralSecurityException {
      ThumbprintTrustManager trustManager = new ThumbprintTrustManager(keyStore, verifier);
      return createConnectionManager(trustManager);
   }

   /**
    * The values read here are the 30000 ms constructor defaults unless Spring has put configured
    * values into this new instance.
    */
   private static ConnectingIOReactor createIOReactor() throws IOReactorException {
      AsyncClientUtils.TimeoutConfigs configs = new AsyncClientUtils.TimeoutConfigs();
      IOReactorConfig ioReactorConfig = IOReactorConfig.custom().setSoTimeout(configs.SOCKET_TIMEOUT).setConnectTimeout(configs.CONNECT_TIMEOUT).build();
      return new DefaultConnectingIOReactor(ioReactorConfig);
   }

   private static PoolingNHttpClientConnectionManager createConnectionManager(ThumbprintTrustManager trustManager) throws IOException, GeneralSecurityException {
      // The ThumbprintTrustManager is the only trust manager, so it alone decides whether a server
      // certificate is accepted.
      TrustManager[] trustManagers = new TrustManager[]{trustManager};
      // If the platform has no provider for the protocol named by DefaultConfiguration,
      // getInstance throws NoSuchAlgorithmException, which is a GeneralSecurityException.
      SSLContext ctx = SSLContext.getInstance(DefaultConfiguration.getInstance().getSslContextProtocol());
      // Null key managers mean no client certificate is offered, and a null random lets the
      // platform pick its default SecureRandom.
      ctx.init(null, trustManagers, null);
      ConnectingIOReactor ioReactor = createIOReactor();
      Registry<SchemeIOSessionStrategy> schemeRegistry = createSchemeRegistry(ctx, trustManager);
      return new PoolingNHttpClientConnectionManager(ioReactor, schemeRegistry);
   }

   private static Registry<SchemeIOSessionStrategy> createSchemeRegistry(SSLContext sslContext, ThumbprintTrustManager trustManager) {
      // Plain http gets no session strategy. For https, sessions are wrapped in TLS using the
      // given context, and host names are checked by the inner HostnameVerifier of the same trust
      // manager instance.
      RegistryBuilder<SchemeIOSessionStrategy> builder = RegistryBuilder.<SchemeIOSessionStrategy>create().register("http", NoopIOSessionStrategy.INSTANCE).register("https", new SSLIOSessionStrategy(sslContext, trustManager.new HostnameVerifier()));
      return builder.build();
   }

   public static RequestConfig createRequestConfig(URI proxy) {
      HttpHost proxyHost = null;
      if (proxy != null) {
         proxyHost = new HttpHost(proxy.getHost(), proxy.getPort(), proxy.getScheme());
      }

      AsyncClientUtils.TimeoutConfigs configs = new AsyncClientUtils.TimeoutConfigs();
      // Expect-continue is off, so request bodies are sent without waiting for a 100 response, and
      // cookies follow the "standard" spec.
      return RequestConfig.custom().setExpectContinueEnabled(false).setSocketTimeout(configs.SOCKET_TIMEOUT).setConnectTimeout(configs.CONNECT_TIMEOUT).setCookieSpec("standard").setProxy(proxyHost).build();
   }

   public static CloseableHttpAsyncClient createClient(KeyStore sslStore, ThumbprintVerifier verifier) throws IOException, GeneralSecurityException {
      return createClientInt(sslStore, verifier);
   }

   @Configurable
   public static class TimeoutConfigs {
      @Value("${hms-default-vlsi-client-timeout:30000}")
      public int SOCKET_TIMEOUT;
      @Value("${hms-default-vlsi-client-socket-connect-timeout:30000}")
      public int CONNECT_TIMEOUT;

      public TimeoutConfigs() {
         // Defaults; Spring injects the configured values after construction
         this.SOCKET_TIMEOUT = DEFAULT_SOCKET_TIMEOUT;
         this.CONNECT_TIMEOUT = DEFAULT_CONNECT_TIMEOUT;
      }
   }
}
