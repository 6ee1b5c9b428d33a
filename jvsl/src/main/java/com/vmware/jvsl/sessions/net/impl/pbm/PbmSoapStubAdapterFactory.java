/*
 * Builds VMOMI clients for the PBM SOAP endpoint at /pbm/sdk that ride on the current VC session.
 * The constructor hands host, port, path, version, executor and HTTP configuration to
 * SoapStubAdapterFactory. createAdapter combines them into an HTTPS URI and attaches a request
 * context that carries the VC session cookie under "vcSessionCookie", so PBM calls use the VC
 * session rather than a separate login. Each call creates a new client.
 */
package com.vmware.jvsl.sessions.net.impl.pbm;

import com.vmware.jvsl.sessions.net.Protocol;
import com.vmware.jvsl.sessions.net.VcSessionProvider;
import com.vmware.jvsl.sessions.net.impl.SoapStubAdapterFactory;
import com.vmware.jvsl.util.ExceptionAdapter;
import com.vmware.jvsl.util.HttpConfigurationFactory;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Executor;

/**
 * Provides necessary functionality to connect to a PBM service
 * by authenticating via the corresponding VC connection.
 */
public class PbmSoapStubAdapterFactory extends SoapStubAdapterFactory {

   private static final String VC_SESSION_COOKIE = "vcSessionCookie";
   private static final String PBM_SDK_PATH = "/pbm/sdk";
   private final VcSessionProvider vcSession;

   public PbmSoapStubAdapterFactory(String proxyHost,
                                    int proxyPort,
                                    VmodlVersion vmodlVersion,
                                    Executor executor,
                                    HttpConfiguration httpConfiguration,
                                    VcSessionProvider vcSession) {

      super(proxyHost, proxyPort, PBM_SDK_PATH, vmodlVersion, true, false, false, executor, httpConfiguration, null);
      this.vcSession = vcSession;
   }

   @Override
   public Client createAdapter() {
      // The scheme is always HTTPS.
      String scheme = Protocol.HTTPS.toString();
      URI serverUri = null;
      try {
         serverUri = new URI(scheme, null, getAddress(), getPort(), getPath(), null, null);
      } catch (URISyntaxException e) {
         throw new ExceptionAdapter("Unable to create a Client (the ..vmomi.client.Client class) to host '" +
            getAddress() + "', port '" + getPort() + "' and path '" + getPath() + "'.", e);
      }
      HttpClientConfiguration httpClientConfig = HttpConfigurationFactory.Factory.createHttpClientConfiguration();
      RequestContextImpl requestContext = new RequestContextImpl();
      // The cookie is read when the client is created, so a client built after a VC re-login
      // carries the new session, while an older client keeps its stored value.
      requestContext.put(VC_SESSION_COOKIE, vcSession.getSessionCookie());
      httpClientConfig.setRequestContext(requestContext);
      httpClientConfig.setExecutor(getThreadPool());
      // This is the base class configuration, which may already carry the thumbprint verifier that
      // PbmServerBuilder set.
      httpClientConfig.setHttpConfiguration(httpConfiguration);
      return Client.Factory.createClient(serverUri, getVersion().getVersionClass(), httpClientConfig);
   }
}
