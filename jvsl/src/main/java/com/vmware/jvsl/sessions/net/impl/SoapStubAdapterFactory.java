/*
 * Builds VMOMI SOAP clients for one fixed endpoint, described by host, port, path and an SSL flag,
 * plus shared settings that every client it creates uses. The constructors check their inputs and
 * store them. Each createAdapter call then builds the endpoint URI and a fresh
 * HttpClientConfiguration carrying the stored executor, result interceptor and HTTP configuration,
 * and asks Client.Factory for a new client. The VMODL version is the only setting that can change
 * after construction. A new version is picked up by clients created after setVersion, not by
 * clients that already exist.
 */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.sessions.net.ExistingRequestContextProviderImpl;
import com.vmware.jvsl.sessions.net.Protocol;
import com.vmware.jvsl.util.ExceptionAdapter;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Base class for factories creating {@link Client} instances to a given host
 */
public abstract class SoapStubAdapterFactory {

   private static final Logger LOG = LoggerFactory.getLogger(SoapStubAdapterFactory.class);

   private final String hostAddress;
   private final int hostPort;
   private final boolean useSsl;
   private final boolean useClientCertificate;
   private final boolean useTunnel;
   private final String path;
   private final Executor threadPool;
   protected final ResultInterceptor resultInterceptor;
   protected final HttpConfiguration httpConfiguration;
   /**
    * Not final so setVersion can replace it; volatile so that createAdapter, which reads it without
    * the lock, sees a version set on another thread. It is non-null after construction because the
    * constructor rejects a null version.
    */
   private volatile VmodlVersion version;

   /**
    * Returns new {@link Client} instance on the desired host, port and path.
    * 
    * @return the client
    */
   public Client createAdapter() {
      // Uses the HTTP configuration given at construction, which is null when one of the shorter
      // constructors was used.
      return createAdapter(httpConfiguration);
   }

   /**
    * Subclasses can call this overload with a different HttpConfiguration for a single client
    * without changing the factory's stored one.
    */
   protected Client createAdapter(HttpConfiguration httpConfig) {
      // Only useSsl affects the scheme; useClientCertificate and useTunnel are stored but not read
      // while building the client.
      String scheme = useSsl ? Protocol.HTTPS.toString() : Protocol.HTTP.toString();

      URI serverUri = null;
      try {
         serverUri = new URI(scheme, null, hostAddress, hostPort, path, null, null);
      } catch (URISyntaxException e) {
         // The checked exception is rethrown wrapped, with the host, port and path in the message
         // so the failing endpoint can be identified.
         throw new ExceptionAdapter(
               "Unable to create a Client (the ..vmomi.client.Client class) to host '" + hostAddress
                     + "', port '" + hostPort + "' and path '" + path + "'.", e);
      }

      // Each client gets its own configuration object, so changing one client's settings cannot
      // affect another; the interceptor set here may be null.
      HttpClientConfiguration httpClientConfiguration = HttpClientConfiguration.Factory.newInstance();
      httpClientConfiguration.setResultInterceptor(resultInterceptor);
      httpClientConfiguration.setExecutor(threadPool);
      httpClientConfiguration.setHttpConfiguration(httpConfig);
      // Each client also gets a new request context provider instance.
      httpClientConfiguration.setRequestContextProvider(new ExistingRequestContextProviderImpl());
      LOG.debug("Creating client for server '{}' with vmodl version '{}'", serverUri, version);
      // The version is read at call time, so it reflects the most recent setVersion.
      return Client.Factory.createClient(serverUri, version.getVersionClass(),
            httpClientConfiguration);
   }

   /**
    * @return host address of the host.
    */
   public String getAddress() {
      return hostAddress;
   }

   /**
    * @return host port of the host.
    */
   public int getPort() {
      return hostPort;
   }

   /**
    * @return true if HTTPS will be used.
    */
   public boolean useSsl() {
      return useSsl;
   }

   /**
    * @return true if using client certificate for authentication.
    */
   public boolean useClientCertificate() {
      return useClientCertificate;
   }

   /**
    * @return true if using a tunnel.
    */
   public boolean useTunnel() {
      return useTunnel;
   }

   /**
    * @return the url path of the vmomi service.
    */
   public String getPath() {
      return path;
   }

   /**
    * Returns the vmomi version, used by this factory.
    * 
    * @return the version.
    */
   public synchronized VmodlVersion getVersion() {
      return version;
   }

   /**
    * Changes the vmomi version, used by this factory.
    * 
    * @param version new version to use.
    */
   public synchronized void setVersion(VmodlVersion version) {
      this.version = version;
   }

   public Executor getThreadPool() {
      return threadPool;
   }

   /**
    * Creates a new instance of the factory.
    * 
    * @param hostAddress IP address/hostname of the host.
    * @param hostPort TCP port of the vmomi service.
    * @param path url path of the vmomi service.
    * @param version VMODL version to use.
    * @param useTunnel whether a tunnel should be used.
    * @param threadPool the thread pool for async method invocation.
    */
   protected SoapStubAdapterFactory(final String hostAddress, final int hostPort,
         final String path, final VmodlVersion version, final boolean useTunnel,
         final Executor threadPool) {
      // Delegates with SSL and client certificates off, and with no HTTP configuration or result
      // interceptor.
      this(hostAddress, hostPort, path, version, false, false, useTunnel, threadPool, null, null);
   }

   /**
    * Creates a new instance of the factory.
    * 
    * @param hostAddress IP address/hostname of the host.
    * @param hostPort TCP port of the vmomi service.
    * @param path url path of the vmomi service.
    * @param version VMODL version to use.
    * @param useTunnel whether a tunnel should be used.
    * @param threadPool the thread pool for async method invocation.
    * @param httpConfiguration the HTTP configuration for created clients.
    */
   protected SoapStubAdapterFactory(final String hostAddress, final int hostPort,
         final String path, final VmodlVersion version, final boolean useTunnel,
         final Executor threadPool, final HttpConfiguration httpConfiguration) {
      // Same as the short form but keeps the given HTTP configuration.
      this(hostAddress, hostPort, path, version, false, false, useTunnel, threadPool, httpConfiguration, null);
   }

   /**
    * Creates a new instance of the factory.
    * 
    * @param hostAddress IP address/hostname of the host.
    * @param hostPort TCP port of the vmomi service.
    * @param path url path of the vmomi service.
    * @param version VMODL version to use.
    * @param useSsl flag to turn on HTTPS.
    * @param useClientCertificate flag to turn on client certificate authentication.
    * @param useTunnel whether a tunnel should be used.
    * @param threadPool the thread pool for async method invocation.
    */
   protected SoapStubAdapterFactory(final String hostAddress, final int hostPort,
         final String path, final VmodlVersion version, final boolean useSsl,
         final boolean useClientCertificate, final boolean useTunnel, final Executor threadPool) {
      // Keeps the SSL and certificate flags but passes no HTTP configuration or interceptor.
      this(hostAddress, hostPort, path, version, useSsl, useClientCertificate, useTunnel, threadPool, null, null);
   }

   /**
    * Creates a new instance of the factory.
    * 
    * @param hostAddress IP address/hostname of the host.
    * @param hostPort TCP port of the vmomi service.
    * @param path url path of the vmomi service.
    * @param version VMODL version to use.
    * @param useSsl flag to turn on HTTPS.
    * @param useClientCertificate flag to turn on client certificate authentication.
    * @param useTunnel whether a tunnel should be used.
    * @param threadPool the thread pool for async method invocation.
    * @param httpConfiguration the HTTP configuration for created clients.
    * @param resultInterceptor the result interceptor for created clients.
    */
   protected SoapStubAdapterFactory(final String hostAddress, final int hostPort,
         final String path, final VmodlVersion version, final boolean useSsl,
         final boolean useClientCertificate, final boolean useTunnel, final Executor threadPool,
         HttpConfiguration httpConfiguration, ResultInterceptor resultInterceptor) {
      // Host, a positive port, version and thread pool are required. Path, HTTP configuration and
      // result interceptor may be null.
      if (hostAddress == null) {
         throw new IllegalArgumentException("Missing proxy host parameter.");
      }
      if (hostPort <= 0) {
         throw new IllegalArgumentException("Proxy port must be positive integer.");
      }
      if (version == null) {
         throw new IllegalArgumentException("Missing VMODL version parameter.");
      }
      if (threadPool == null) {
         throw new IllegalArgumentException("Missing thread pool parameter.");
      }
      this.hostAddress = hostAddress;
      this.hostPort = hostPort;
      this.version = version;
      this.useSsl = useSsl;
      this.useClientCertificate = useClientCertificate;
      this.useTunnel = useTunnel;
      // A null path becomes "/", so the URI built in createAdapter always has an absolute path
      // when no path is given.
      this.path = (path == null) ? "/" : path;
      this.threadPool = threadPool;
      this.httpConfiguration = httpConfiguration;
      this.resultInterceptor = resultInterceptor;
   }

}
