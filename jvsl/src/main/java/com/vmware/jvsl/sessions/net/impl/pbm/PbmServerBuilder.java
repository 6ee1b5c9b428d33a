/*
 * Checks the inputs for a PBM connection, then in build derives that connection from an already
 * connected VC view. build asks the VC ProxyService for its HTTPS port and, when a thumbprint is
 * given, pins it on the supplied HTTP configuration. It then creates a PbmSoapStubAdapterFactory
 * that targets host on that port and reads the session cookie from vcView, and wraps the factory
 * in a PbmServerImpl. vcView must already hold a connection context, because build reads the
 * internal service content from it.
 */
package com.vmware.jvsl.sessions.net.impl.pbm;

import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.PbmServer;
import com.vmware.jvsl.sessions.net.SingleThumbprintVerifier;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.sessions.net.impl.InvalidHostArgument;
import com.vmware.jvsl.sessions.net.impl.SoapStubAdapterFactory;
import com.vmware.jvsl.util.ExceptionAdapter;
import com.vmware.vim.binding.vim.ProxyService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constructs a connection to PBM service managed by the connected VC server.
 */
public class PbmServerBuilder {

   private final String host;
   private final VcServerView vcView;
   private final VmodlVersion vmodlVersion;
   private final HttpConfiguration httpConfiguration;
   private final CertificateThumbprint thumbprint;
   private final Executor executor;
   private final Logger logger;

   public PbmServerBuilder(String host,
                           VcServerView vcView,
                           VmodlVersion vmodlVersion,
                           HttpConfiguration httpConfiguration,
                           CertificateThumbprint thumbprint,
                           Executor executor,
                           Logger logger) {

      // Only host and executor are checked here. A null vcView or httpConfiguration surfaces only
      // when build runs.
      if (host == null || host.isEmpty()) {
         throw new ExceptionAdapter(new InvalidHostArgument());
      }

      if (executor == null) {
         throw new IllegalArgumentException("Thread pool argument is missing.");
      }

      this.host = host;
      this.vcView = vcView;
      this.vmodlVersion = vmodlVersion;
      this.httpConfiguration = httpConfiguration;
      this.thumbprint = thumbprint;
      this.executor = executor;
      // A null logger falls back to the "jvsl.sessions" logger.
      if (logger == null) {
         this.logger = LoggerFactory.getLogger("jvsl.sessions");
      } else {
         this.logger = logger;
      }
   }

   public PbmServer build() {
      // The PBM port comes from the VC ProxyService, not from a builder argument, so every build
      // call makes a remote call.
      ManagedObjectReference proxyRef = vcView.getConnectionContext().getIsic().getProxyService();
      ProxyService proxy = vcView.createStub(ProxyService.class, proxyRef);
      int proxyHttpsPort = proxy.getHttpsPort();

      // This changes the httpConfiguration object that was passed in, so every holder of that
      // object sees the verifier. Without a thumbprint the configuration keeps whatever
      // verification it already had.
      if (thumbprint != null) {
         httpConfiguration.setThumbprintVerifier(
               new SingleThumbprintVerifier(host, thumbprint.toString()));
      }

      SoapStubAdapterFactory factory = new PbmSoapStubAdapterFactory(host, proxyHttpsPort,
            vmodlVersion, executor, httpConfiguration, vcView);

      PbmServer pbm = new PbmServerImpl(factory, thumbprint, logger);
      return pbm;
   }
}
