/*
 * Holds, without change, what a successful PBM login produced: the endpoint URI, the negotiated
 * VMODL version, the HTTP session and the service content. The connection creates it in
 * initClient, then reads the session-manager and profile-manager refs from it for logout and ping.
 */
package com.vmware.jvsl.sessions.net.impl.pbm;

import com.vmware.jvsl.sessions.net.VmomiConnectionContext;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.net.URI;

public class PbmVmomiConnectionContext implements VmomiConnectionContext {
   private final URI                        serverUri;
   private final VmodlVersion               version;
   private final Session                    httpSession;
   private final ServiceInstanceContent     serviceInstanceContent;

   public PbmVmomiConnectionContext(final URI serverUri, final VmodlVersion version, final Session httpSession,
      final ServiceInstanceContent serviceInstanceContent) {
      this.serverUri = serverUri;
      this.version = version;
      this.httpSession = httpSession;
      this.serviceInstanceContent = serviceInstanceContent;
   }

   @Override
   public URI getServerUri() {
      return serverUri;
   }

   @Override
   public VmodlVersion getVersion() {
      return version;
   }

   @Override
   public Session getHttpSession() {
      return httpSession;
   }

   public ServiceInstanceContent getServiceInstanceContent() {
      return serviceInstanceContent;
   }
}
