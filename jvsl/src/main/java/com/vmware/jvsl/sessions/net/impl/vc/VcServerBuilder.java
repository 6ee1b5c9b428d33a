/*
 * Collects connection settings for a vCenter endpoint through chained setters and turns them into
 * a VcServer in build(). Only the host, registry and thread pool are fixed at construction. Port,
 * SSL, login mode, tunnel, HTTP configuration and VMODL version feed a VcSoapStubAdapterFactory,
 * while the executors, key, STS service, site name and logger go to ServerImpl and the thumbprint
 * is set on the server afterwards. setVmodlVersion must be called before build(), which otherwise
 * logs and throws. Each build() creates a new factory and server from the current fields, so one
 * builder can produce several servers.
 */
package com.vmware.jvsl.sessions.net.impl.vc;

import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.ConnectionException;
import com.vmware.jvsl.sessions.net.ServerRegistry;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.impl.InvalidHostArgument;
import com.vmware.jvsl.sessions.net.impl.SoapStubAdapterFactory;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.jvsl.util.ExceptionAdapter;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.security.PrivateKey;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server builder class.
 */
public class VcServerBuilder {
   /**
    * Sentinel for an unset port; getPort treats this or any other negative value in the field as a
    * request for a default.
    */
   public static final int       INVALID_PORT = -1;

   public static final int       DEFAULT_HTTP_PORT  = 80;
   public static final int       DEFAULT_HTTPS_PORT = 443;

   private final String           host;
   /**
    * Starts at INVALID_PORT and is read only through getPort, so an unset port is resolved at the
    * time it is read rather than here.
    */
   private int port;
   private VmodlVersion            vmodlVersion;
   private boolean                useSsl;
   /**
    * Negated when passed on: false here makes the factory get true for its useClientCertificate
    * argument.
    */
   private boolean                useUserLogin;
   private final ServerRegistry   serverRegistry;
   private final Executor         threadPool;

   private String                 siteName;
   /**
    * When non-null it replaces baseLogger for this builder's messages and also selects the
    * ServerImpl constructor that takes a logger.
    */
   private Logger                 customLogger;
   private static final Logger  baseLogger = LoggerFactory.getLogger("jvsl.sessions");

   private boolean                tunnel;

   /**
    * Handed as is to every factory built afterwards, null included; in tunnel mode the factory
    * changes its proxy settings in place.
    */
   private HttpConfiguration      httpConfiguration = null;
   /**
    * Not used to build the factory; build() copies it onto the server after the server is
    * constructed.
    */
   private CertificateThumbprint    thumbprint = null;

   private PrivateKey privateKey;
   private HokStsService stsService;

   /**
    * This and the two executors below are handed unchanged to ServerImpl and stay null if their
    * setters are never called.
    */
   private ScheduledExecutorService  tokenRenewalExecutor;
   private ScheduledExecutorService  pcmPollerExecutor;
   private Executor                  pcmUpdateHandlerExecutor;

   /**
    * Create a vCenter Server builder.
    *
    * @param host a host address.
    * @param serverRegistry a server registry.
    * @param threadPool a thread pool.
    */
   public VcServerBuilder(String host, ServerRegistry serverRegistry, Executor threadPool) {
      // host is null or empty
      if (host == null || host.isEmpty()) {
         // The empty check runs only after the null check, because || stops before host.isEmpty()
         // when host is null.
         throw new ExceptionAdapter(new InvalidHostArgument());
      }

      // thread pool cannot be null
      if (threadPool == null) {
         throw new IllegalArgumentException("Thread pool argument is missing.");
      }

      this.host = host;
      // Stored without a null check, unlike host and threadPool.
      this.serverRegistry = serverRegistry;
      // INVALID_PORT keeps the port unset until setPort is called.
      this.port = INVALID_PORT;
      this.useUserLogin = true; // default - use user account to login
      this.threadPool = threadPool;
      this.tunnel = true; // use tunnel by default
   }

   /**
    * Sets the VC HTTP port to use.
    *
    * @param port HTTP port number
    */
   public VcServerBuilder setPort(int port) {
      this.port = port;
      return this;
   }

   /**
    * Gets the VC HTTP port.
    *
    * @return HTTP port to use.
    */
   public int getPort() {
      // A port of zero or more from setPort wins. Otherwise the result is a constant chosen by
      // useSsl at the time of the call, so an enableSsl or disableSsl call made after setting
      // nothing still changes the port used in build().
      if (this.port >= 0) {
         return this.port;
      } else {
         return (this.useSsl == true ? DEFAULT_HTTPS_PORT : DEFAULT_HTTP_PORT);
      }
   }

   /**
    * Sets the VMODL/VIM version to use
    *
    * @param vmodlVersion VMODL/VIM version
    *
    * @return reference to this builder
    */
   public VcServerBuilder setVmodlVersion(VmodlVersion vmodlVersion) {
     // The version is logged each time it is set, through customLogger only if setLogger ran
     // earlier, otherwise through baseLogger; setting the logger later does not repeat the
     // message.
     this.vmodlVersion = vmodlVersion;
     if (this.customLogger != null) {
        this.customLogger.info("VC VMODL version: " + vmodlVersion);
     } else {
        baseLogger.info("VC VMODL version: " + vmodlVersion);
     }
     return this;
   }

   /**
    * Gets VMODL/VIM version
    *
    * @return VMODL/VIM version
    */
   public VmodlVersion getVmodlVersion() {
     return this.vmodlVersion;
   }

   /**
    * Enables SSL for the connection.
    *
    * @return reference to this builder
    */
   public VcServerBuilder enableSsl() {
      this.useSsl = true;
      return this;
   }

   /**
    * Disables SSL
    *
    * @return reference to this builder
    */
   public VcServerBuilder disableSsl() {
      this.useSsl = false;
      return this;
   }

   /**
    * Enables authentication using user name and password
    *
    * @param doUseUserLogin set to true to use user name and password
    *
    * @return reference to this builder
    */
   public VcServerBuilder userAuthentication(boolean doUseUserLogin) {
     // The stored flag is negated in buildSoapAdapterFactory and passed as the factory's
     // useClientCertificate argument.
     this.useUserLogin = doUseUserLogin;
     return this;
   }

   /**
    * Sets the site name.
    *
    * @param theSiteName the site name
    *
    * @return reference to this builder
    */
   public VcServerBuilder setSiteName(String theSiteName) {
     this.siteName = theSiteName;
     return this;
   }

   /**
    * Sets the logger.
    *
    * @param aLogger the logger
    *
    * @return reference to this builder
    */
   public VcServerBuilder setLogger(Logger aLogger) {
     this.customLogger = aLogger;
     return this;
   }

   /**
    * Sets tunnel option.
    *
    * @param doTunnel enable/disable tunnel
    *
    * @return reference to this builder
    */
   public VcServerBuilder useTunnel(boolean doTunnel) {
      // Chooses the factory's URL path ("/" or "/sdk") and whether createAdapter routes requests
      // through the host as a proxy.
      this.tunnel = doTunnel;
      return this;
   }

   /**
    * Sets Pcm Executors.
    *
    * @param pcmPollerExecutor the pcm poller thread executor
    * @param pcmUpdateHandlerExecutor the pcm update handler thread executor
    */
   public void setPcmExecutors(ScheduledExecutorService pcmPollerExecutor,
                              Executor pcmUpdateHandlerExecutor) {
      // These setters return void, so unlike the fluent setters they cannot be chained.
      this.pcmPollerExecutor = pcmPollerExecutor;
      this.pcmUpdateHandlerExecutor = pcmUpdateHandlerExecutor;
   }

   /**
    * Sets the private key.
    *
    * @param privateKey the private key
    */
   public void setPrivateKey(PrivateKey privateKey) {
      this.privateKey = privateKey;
   }

   /**
    * Sets the STS service.
    *
    * @param stsService the STS service
    */
   public void setStsService(HokStsService stsService) {
      this.stsService = stsService;
   }

   /**
    * Sets the token renewal executor service.
    *
    * @param executor the token renewal executor
    */
   public void setTokenRenewalExecutor(ScheduledExecutorService executor) {
      this.tokenRenewalExecutor = executor;
   }

   /**
    * Reads the builder's current fields at call time, so only settings made before build() take
    * effect.
    */
   private SoapStubAdapterFactory buildSoapAdapterFactory() {
      //Check VMODL version.
      if (vmodlVersion == null) {
         String msg = "VMODL version must be set.";
         // Logged before being thrown, so the message reaches the log even when a caller catches
         // the exception.
         RuntimeException e = new RuntimeException(msg);
         if (customLogger != null) {
            customLogger.error(msg, e);
         } else {
            baseLogger.error(msg, e);
         }
         throw e;
      }

      // Return values and SOAP faults pass through unchanged; only client-side exceptions receive
      // extra connection details.
      ResultInterceptor resultInterceptor = new ResultInterceptor() {

         @Override
         public Object handleReturnVal(Object returnVal, InvocationContext context) {
            return returnVal;
         }

         @Override
         public Exception handleSoapFault(Exception fault, InvocationContext context) {
            return fault;
         }

         @Override
         public Exception handleException(Exception clientEx, InvocationContext context) {
            // Details are added only when both the binding and its endpoint URI are known;
            // otherwise clientEx comes back exactly as it arrived.
            if (context.getBinding() != null && context.getBinding().getEndpointUri() != null) {
               ConnectionException exc = new ConnectionException();
               exc.initCause(clientEx);
               exc.setErrorDescription(clientEx.getMessage());
               exc.setAddress(context.getBinding().getEndpointUri().getHost());
               exc.setPort(context.getBinding().getEndpointUri().getPort());
               clientEx.addSuppressed(exc);
            }

            return clientEx;
         }
     };

      // build the factory
      return new VcSoapStubAdapterFactory(this.host,
                                          this.getPort(),
                                          this.vmodlVersion,
                                          this.useSsl,
                                          !this.useUserLogin,
                                          this.tunnel,
                                          this.threadPool,
                                          this.httpConfiguration,
                                          resultInterceptor);
   }

   /**
    * Builds a VcServer object based on the configuration.
    *
    * @return VcServer object.
    */
   public VcServer build() {
      // Throws here when no VMODL version is set, before any server object is created.
      SoapStubAdapterFactory factory = buildSoapAdapterFactory();
      AbstractVcServer vcServer;
      // The logger-taking constructor has no siteName parameter, so siteName reaches ServerImpl
      // only when no custom logger is set.
      if (this.customLogger == null) {
         vcServer = new ServerImpl(factory, serverRegistry, pcmPollerExecutor, pcmUpdateHandlerExecutor,
                  this.siteName, privateKey, stsService, tokenRenewalExecutor);
      } else {
         vcServer = new ServerImpl(factory, serverRegistry, pcmPollerExecutor, pcmUpdateHandlerExecutor,
                 privateKey, stsService, tokenRenewalExecutor, this.customLogger);
      }
      // Applied to every server built, even when the thumbprint is null.
      vcServer.setThumbprint(thumbprint);
      return vcServer;
   }

   /**
    * Sets the HTTP configuration explicitly.
    *
    * @param httpConfiguration the HTTP configuration
    */
   public VcServerBuilder setHttpConfiguration(HttpConfiguration httpConfiguration) {
      // The same instance is shared with every factory built afterwards and with any other holder,
      // including the proxy changes createAdapter makes in tunnel mode.
      this.httpConfiguration = httpConfiguration;
      return this;
   }

   /**
    * Returns the HTTP configuration.
    *
    * @return HTTP configuration
    */
   public HttpConfiguration getHttpConfiguration() {
      return this.httpConfiguration;
   }

   /**
    * Returns the certificate thumbprint.
    *
    * @return certificate thumbprint
    */
   public CertificateThumbprint getThumbprint() {
      return this.thumbprint;
   }

   /**
    * Sets the certificate thumbprint.
    *
    * @param thumbprint certificate thumbprint
    */
   public VcServerBuilder setThumbprint(CertificateThumbprint thumbprint) {
      this.thumbprint = thumbprint;
      return this;
   }
}
