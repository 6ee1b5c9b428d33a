/*
 * Ties a VC server to one administrative view that is built in the constructor and whose
 * connection logs in with a super-user token in the default locale. The inner VcConnection sends
 * client-context and client-configuration requests back to the enclosing server, so subclasses
 * only implement getClientContext and createClientConfig, and every connection they build follows
 * them. Logins run on the executor passed in as connectionDefaultNotifyExecutor and report their
 * outcome through a future. Address, port and monitor registration are answered from the server
 * URI and the admin view.
 */
package com.vmware.jvsl.sessions.net.impl.vc;

import com.vmware.jvsl.sessions.net.ConnectionMonitor;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.sessions.net.impl.AbstractServer;
import com.vmware.jvsl.sessions.net.impl.ClientCreationInfo;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.jvsl.util.ArgumentChecker;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.net.URI;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract {@link VcServer} implementation that takes care of creating the admin {@link VcServerView}.
 */
public abstract class AbstractVcServer extends AbstractServer<VcServerView> implements VcServer {
   /**
    * Connection class that delegates client context and configuration creation to the enclosing server.
    */
   protected class VcConnection extends VcVmomiConnection {

      /**
       * Performs the actual session creation for this connection; the admin view gets a
       * token-based handler, while user views may get a different handler.
       */
      private final LoginHandler loginHandler;

      /**
       * A null locale is what the admin view passes to mean the default locale; the scheduler and
       * notify executor go straight to the base connection.
       */
      public VcConnection(LoginHandler loginHandler, String locale, Logger logger, ScheduledExecutorService scheduler, Executor defaultNotifyExecutor) {
         super(logger, locale, scheduler, defaultNotifyExecutor);
         this.loginHandler = loginHandler;
      }

      @Override
      public CompletableFuture<ClientCreationInfo> getClientContext() {
         // Bound to the enclosing instance, so a subclass override of getClientContext applies to
         // every connection this server creates.
         return AbstractVcServer.this.getClientContext();
      }

      @Override
      public CompletableFuture<HttpClientConfiguration> createClientConfig(VmodlVersion version, ClientCreationInfo createContext) {
         // Anonymous subclasses of VcConnection can override this forwarding, as the user-view
         // connections in ServerImpl do to use a shared configuration.
         return AbstractVcServer.this.createClientConfig(version, createContext);
      }

      @Override
      protected CompletableFuture<UserSession> login(SessionManager sm, final Client client, final VmodlVersion version) {
         // Returned at once and completed by the worker thread, so the calling thread never blocks
         // on the login round trip.
         final CompletableFuture<UserSession> result = new CompletableFuture<>();
         // do the login within a worker thread from our executor
         AbstractVcServer.this.executor.execute(() -> {
            try {
               // doLogin may block on token retrieval and remote calls, which is why it runs off
               // the caller's thread.
               result.complete(loginHandler.doLogin(sm, new VcConnectionContext(client, version)));
            } catch (ExecutionException e) {
               // unwrap the cause of the login failure
               result.completeExceptionally(e.getCause());
            } catch (Throwable t) {
               // complete with other errors as well
               result.completeExceptionally(t);
            }
         });
         return result;
      }
   }

   /**
    * Server URI.
    */
   private final URI serverUri;

   /**
    * The view used for administrative purposes.
    */
   private final VcServerView adminView;

   /**
    * Executor for performing the asynchronous login operations.
    */
   private final Executor executor;

   /**
    * Executor service to periodically poll the PCM.
    */
   protected final ScheduledExecutorService pcmPollerExecutor;

   /**
    * Executor for handling VC Events
    */
   protected final Executor pcmUpdateHandlerExecutor;

   /**
    * Creates a new instance.
    *
    * @param serverUri                    the server uri.
    * @param pcmPollerExecutor            scheduled executor service for issuing PCM commands.
    * @param pcmUpdateHandlerExecutor     executor for processing notifications from the VC.
    * @param suStsService                 for obtaining SAML token for Super User
    * @param connectionScheduler          scheduler used by the connection.
    * @param connectionDefaultNotifyExecutor default executor used by the connection for notifying listeners and for login.
    * @param logger                       logger to use.
    */
   public AbstractVcServer(URI serverUri,
                           ScheduledExecutorService pcmPollerExecutor,
                           Executor pcmUpdateHandlerExecutor,
                           HokStsService suStsService,
                           ScheduledExecutorService connectionScheduler,
                           Executor connectionDefaultNotifyExecutor,
                           Logger logger) {
      super(logger);
      ArgumentChecker ac = new ArgumentChecker();
      ac.addCheckNotNull(serverUri, "serverUri")
      .addCheckNotNull(pcmPollerExecutor, "pcmPollerExecutor")
      .addCheckNotNull(pcmUpdateHandlerExecutor, "pcmUpdateHandlerExecutor")
      .addCheckNotNull(suStsService, "suStsService")
      .addCheckNotNull(connectionScheduler, "connectionScheduler")
      .addCheckNotNull(connectionDefaultNotifyExecutor, "connectionDefaultNotifyExecutor")
      .addCheckNotNull(logger, "log");
      // Reporting falls back to a class logger because the logger argument is itself one of the
      // values checked and may be the null one.
      ac.checkLogErrorAndThrow(logger == null ? LoggerFactory.getLogger(getClass()) : logger);

      this.serverUri = serverUri;
      this.pcmPollerExecutor = pcmPollerExecutor;
      this.pcmUpdateHandlerExecutor = pcmUpdateHandlerExecutor;
      // The same executor serves as the connection's default notify executor and as the executor
      // that runs login work in VcConnection.login.
      this.executor = connectionDefaultNotifyExecutor;

      // Create the admin view
      VcVmomiConnection connection = new VcConnection(new TokenLoginHandler(suStsService, null/* admin view is in default locale */),
                                                      null/* admin view is in default locale */,
                                                      Objects.requireNonNull(logger),
                                                      connectionScheduler,
                                                      connectionDefaultNotifyExecutor);
      // The admin view uses the same poller and update-handler executors as every other view this
      // server creates.
      this.adminView = new ServerViewImpl(connection, pcmPollerExecutor, pcmUpdateHandlerExecutor);
   }

   /**
    * @return the client creation context, which depending on the implementation, may be created from the server description or static data.
    */
   protected abstract CompletableFuture<ClientCreationInfo> getClientContext();

   /**
    * Creates a client configuration, based on the specified version and create context.
    *
    * @param version       the version fetched from the server via fetching the API version.
    * @param createContext context for creating the ConnectionConfiguration, typically using {@link com.vmware.jvsl.sessions.net.ServerRegistry#createHttpConfig}.
    * @return a future with the client configuration.
    */
   protected abstract CompletableFuture<HttpClientConfiguration> createClientConfig(VmodlVersion version, ClientCreationInfo createContext);

   /** {@inheritDoc} */
   @Override
   public String getAddress() {
      // Only the host part of the URI is returned; the scheme and path are dropped.
      return serverUri.getHost();
   }

   /** {@inheritDoc} */
   @Override
   public int getPort() {
      // java.net.URI returns -1 when the URI has no explicit port, so callers see -1 rather than a
      // scheme default.
      return serverUri.getPort();
   }

   /** {@inheritDoc} */
   @Override
   public VcServerView getAdminView() {
      return adminView;
   }

   /** {@inheritDoc} */
   @Override
   public String addMonitor(ConnectionMonitor monitor) {
      // Monitors are registered on the admin view only, so they observe the admin connection and
      // not any user view.
      return adminView.addMonitor(monitor);
   }

   /** {@inheritDoc} */
   @Override
   public ConnectionMonitor removeMonitor(String registrationID) {
      // The registration ID must be one returned by addMonitor, since both calls go to the same
      // admin view.
      return adminView.removeMonitor(registrationID);
   }

}
