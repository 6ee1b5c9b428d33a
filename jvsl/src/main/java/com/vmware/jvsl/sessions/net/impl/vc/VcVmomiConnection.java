/*
 * Implements the VC-specific steps of a versioned VMODL connection: setting up a client, releasing
 * it, pinging it and deciding which faults mean the session is lost. initClient fetches the
 * service instance content and the internal content. Once the content arrives, it logs in through
 * the subclass's login method, then assembles a VcVmomiConnectionContext when all three results
 * are ready. releaseClient and ping build their stubs from the given client and, for logout, from
 * the session manager reference held in the context.
 */
package com.vmware.jvsl.sessions.net.impl.vc;

import com.vmware.jvsl.sessions.net.impl.ClientCreationInfo;
import com.vmware.jvsl.sessions.net.impl.VersionsXmlVmomiConnection;
import com.vmware.jvsl.util.VlsiCompletableFuture;
import com.vmware.jvsl.util.VmodlVersions;
import com.vmware.vim.binding.vim.InternalServiceInstanceContent;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.net.URI;
import java.util.Calendar;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;

/**
 * Basic functionality of VMODL connection.
 *
 */
public abstract class VcVmomiConnection extends VersionsXmlVmomiConnection<VcVmomiConnectionContext> {
   /**
    * Path resolved against a server URI by getVersionsUri.
    */
   public static final String VERSIONS_PATH = "/sdk/vimServiceVersions.xml";

   /**
    * @param serverUri URI to the server (e.g. "https://host-name-or-ip:port")
    * @return URI to the versions XML file.
    */
   public static URI getVersionsUri(URI serverUri){
      return serverUri.resolve(VERSIONS_PATH);
   }

   // Members

   protected final String localeId;

   // Constructor

   /**
    * Construct VMODL connection.
    *
    * @param logger        Session connection logger
    * @param localeId      Session locale
    * @param scheduler     Executor for scheduled tasks
    * @param defaultNotifyExecutor Executor for notifications
    * */
   public VcVmomiConnection(final Logger logger, final String localeId,
                            final ScheduledExecutorService scheduler, final Executor defaultNotifyExecutor) {
      super(logger, VmodlVersions.getVcVmodlVersion(), scheduler, defaultNotifyExecutor);
      // Stored so every context built by initClient carries the session locale.
      this.localeId = localeId;
   }

   // Overrides

   @Override
   protected CompletableFuture<VcVmomiConnectionContext> initClient(
         final Client client, final VmodlVersion newVersion, final ClientCreationInfo newCtx) {
      final ServiceInstance si = client.createStub(ServiceInstance.class, "ServiceInstance");

      // Retrieve SI metadata
      final VlsiCompletableFuture<ServiceInstanceContent> contentFuture = new VlsiCompletableFuture<>();
      // Both content requests are issued at once and run in parallel; login waits only on the
      // public content, because it needs the SessionManager reference from it.
      si.getContent(contentFuture);
      final VlsiCompletableFuture<InternalServiceInstanceContent> intContentFuture = new VlsiCompletableFuture<>();
      si.retrieveInternalContent(intContentFuture);

      // Login
      final CompletableFuture<UserSession> usFuture = contentFuture.thenCompose(content -> {
         final SessionManager sm =
               client.createStub(SessionManager.class, content.getSessionManager());
         return login(sm, client, newVersion);
      });

      // Gather future output
      final VcVmomiConnectionContext.Builder builder = new VcVmomiConnectionContext.Builder(
            client.getBinding().getEndpointUri(), newVersion, localeId);
      // allOf completes only when content, internal content and login all succeed; if any of them
      // fails, the returned future fails and no context is built. build runs only after every
      // callback has filled its part of the builder.
      return CompletableFuture.allOf(
            contentFuture.thenAccept(builder::setContent),
            intContentFuture.thenAccept(builder::setInternalContent),
            usFuture.thenAccept(us -> builder.setUsername(us.getUserName())
                  .setSessionId(us.getKey()).setHttpSession(client.getBinding().getSession()))
      ).thenApply(unused -> builder.build());
   }

   @Override
   protected CompletableFuture<Void> releaseClient(final Client client, final VcVmomiConnectionContext context) {
      // Logs out through the session manager recorded in the context, so the context must hold the
      // content obtained in initClient.
      final SessionManager sm = client.createStub(SessionManager.class, context.getContent().getSessionManager());
      final VlsiCompletableFuture<Void> result  = new VlsiCompletableFuture<>();
      sm.logout(result);
      return result;
   }

   @Override
   protected CompletableFuture<Void> ping(final Client client, final VcVmomiConnectionContext context) {
      ServiceInstance si = client.createStub(ServiceInstance.class, "ServiceInstance");
      VlsiCompletableFuture<Calendar> result = new VlsiCompletableFuture<>();
      // The server clock serves only as a liveness probe; the Calendar value is discarded, and
      // only success or failure reaches the caller.
      si.getServerClock(result);
      return result.thenAccept(unused -> {
      });
   }

   @Override
   protected boolean isSessionBroken(Throwable fault) {
      // Only NotAuthenticated marks the session as broken; every other fault returns false.
      return fault instanceof NotAuthenticated;
   }

   // Abstract

   /**
    * Login on connection
    */
   protected abstract CompletableFuture<UserSession> login(SessionManager sessionMgr,
                                                        Client client, VmodlVersion version);

   @Override
   public String toString() {
      // Uses the identity hash, so two connections to the same server still print differently.
      return "VC@" + System.identityHashCode(this);
   }
}
