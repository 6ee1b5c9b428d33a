/*
 * Creates VMOMI SOAP clients for a vCenter host, either connecting directly or tunnelling through
 * the host, which then serves as an HTTP proxy. The constructors only choose the URL path, "/" for
 * a tunnel and "/sdk" otherwise, and pass everything else to SoapStubAdapterFactory. createAdapter
 * hands off to the superclass when tunnelling is off. When it is on, it points the shared HTTP
 * configuration's default proxy at the host and port and targets a fixed HTTPS port on the same
 * host.
 */
package com.vmware.jvsl.sessions.net.impl.vc;

import com.vmware.jvsl.sessions.net.impl.SoapStubAdapterFactory;
import com.vmware.jvsl.util.HttpConfigurationFactory;
import com.vmware.jvsl.util.InetUtil;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Executor;

/**
 * A SOAP stub adapter factory.
 */
public class VcSoapStubAdapterFactory extends SoapStubAdapterFactory {
   /**
    * Port that tunnelled requests are addressed to; the configured port serves as the proxy port
    * instead.
    */
   public static final int PROXY_ENDPOINT_PORT = 8089;

   private static final String TUNNEL_PATH = "/";
   private static final String SDK_PATH = "/sdk";

   @Override
   public Client createAdapter() {
      if (useTunnel() == false) {
         return super.createAdapter();
      }

      // route through the server as an HTTP proxy
      synchronized (this.httpConfiguration) {
         if (!getAddress().equals(this.httpConfiguration.getDefaultProxyHost()) ||
              getPort() != this.httpConfiguration.getDefaultProxyPort() ||
              !"http".equals(this.httpConfiguration.getDefaultProxyScheme())) {
            this.httpConfiguration.setDefaultProxy(getAddress(), getPort(), "http");
         }
      }

      URI target = null;
      try {
         target = new URI("https://" + InetUtil.canonicalizeIpv6Address(getAddress()) + ":" + PROXY_ENDPOINT_PORT);
      } catch (URISyntaxException e) {
         // A malformed address surfaces as an unchecked RuntimeException wrapping the
         // URISyntaxException.
         throw new RuntimeException(e);
      }

      // Each call creates a new client configuration carrying this factory's interceptor, its
      // thread pool and the shared HTTP configuration.
      HttpClientConfiguration clientConfiguration =
         HttpConfigurationFactory.Factory.createHttpClientConfiguration();
      clientConfiguration.setResultInterceptor(this.resultInterceptor);
      clientConfiguration.setExecutor(this.getThreadPool());
      clientConfiguration.setHttpConfiguration(this.httpConfiguration);
      return Client.Factory.createClient(target, this.getVersion().getVersionClass(), clientConfiguration);
   }

   public VcSoapStubAdapterFactory(
         final String address,
         final int port,
         final VmodlVersion version,
         boolean useSsl,
         boolean useClientCertificate,
         boolean tunnel,
         Executor threadPool) {
      super(address,
              port,
              (tunnel ? TUNNEL_PATH : SDK_PATH),
              version,
              useSsl,
              useClientCertificate,
              true,
              threadPool);
   }

   public VcSoapStubAdapterFactory(
         final String address,
         final int port,
         final VmodlVersion version,
         boolean tunnel,
         Executor threadPool) {
      super(address, port, (tunnel ? TUNNEL_PATH : SDK_PATH), version, false, threadPool);
   }

   /**
    * The constructor VcServerBuilder uses; the interceptor given here is the one createAdapter
    * installs in tunnel mode.
    */
   public VcSoapStubAdapterFactory(
         final String address,
         final int port,
         final VmodlVersion version,
         boolean useSsl,
         boolean useClientCertificate,
         boolean tunnel,
         Executor threadPool,
         HttpConfiguration httpConfig,
         ResultInterceptor resultInterceptor) {
      super(address,
                 port,
                 (tunnel ? TUNNEL_PATH : SDK_PATH),
                 version,
                 useSsl,
                 useClientCertificate,
                 true,
                 threadPool,
                 httpConfig,
                 resultInterceptor);
   }

   public VcSoapStubAdapterFactory(
         final String address,
         final int port,
         final VmodlVersion version,
         boolean tunnel,
         Executor threadPool,
         HttpConfiguration httpConfig) {
      super(address, port, (tunnel ? TUNNEL_PATH : SDK_PATH), version, false, threadPool, httpConfig);
   }
}
