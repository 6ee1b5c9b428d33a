/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.cis.authn.SecurityContextFactory.SamlSecurityContext;
import com.vmware.vapi.cis.authn.SecurityContextFactory.UserPassSecurityContext;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.ExecutionContext.SecurityContext;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

import java.net.URI;
import java.util.Map;

/**
 * Opens connections to vAPI endpoints. A connection carries each operation over the VMODL
 * transport (Client.Factory), as the call invoke(operationId, input) of the object VAPI_TYPE whose
 * id is the service id; the caller's credentials travel in the request context (USER, PASSWORD,
 * SESSION_ID), and a SAML token as a signed call (unsigned when there is no private key).
 */
public class ProtocolFactory {
   public static final String VAPI_TYPE = "VapiService";
   public static final String USER = "vapi.userName";
   public static final String PASSWORD = "vapi.password";
   public static final String SESSION_ID = "vapi.sessionId";

   public ProtocolConnection getHttpConnection(String url, Map<String, String> properties, HttpConfiguration config) {
      return new Connection(URI.create(url), config);
   }

   /** The operations of one service, as the transport calls them. */
   public interface Operations extends ManagedObject {
      Object invoke(String operationId, Object[] input);
   }

   private static final class Connection implements ProtocolConnection, ApiProvider {
      private final Client client;

      Connection(URI url, HttpConfiguration config) {
         com.vmware.vim.vmomi.client.http.HttpConfiguration http =
               com.vmware.vim.vmomi.client.http.HttpConfiguration.Factory.newInstance();
         http.setTimeoutMs(config.getSoTimeout());
         if (config.getSslConfiguration() != null) {
            http.setTrustStore(config.getSslConfiguration().getTrustStore());
         }
         HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory.newInstance();
         clientConfig.setHttpConfiguration(http);
         client = Client.Factory.createClient(url, null, clientConfig);
      }

      @Override
      public ApiProvider getApiProvider() {
         return this;
      }

      @Override
      public void disconnect() {
         client.shutdown();
      }

      @Override
      public Object invoke(String serviceId, String operationId, Object[] input, ExecutionContext context) {
         Operations service = client.createStub(Operations.class, new ManagedObjectReference(VAPI_TYPE, serviceId));
         RequestContextImpl request = new RequestContextImpl();
         SecurityContext security = context == null ? null : context.retrieveSecurityContext();
         if (security instanceof UserPassSecurityContext) {
            request.put(USER, ((UserPassSecurityContext) security).getUser());
            request.put(PASSWORD, new String(((UserPassSecurityContext) security).getPassword()));
         } else if (security instanceof SessionSecurityContext) {
            request.put(SESSION_ID, new String(((SessionSecurityContext) security).getSessionId()));
         } else if (security instanceof SamlSecurityContext) {
            SamlSecurityContext saml = (SamlSecurityContext) security;
            request.setSignInfo(new SignInfoImpl(saml.getPrivateKey(), saml.getToken()));
         }
         ((Stub) service)._setRequestContext(request);
         return service.invoke(operationId, input);
      }
   }
}
