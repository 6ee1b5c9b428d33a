/*
 * Serves one VC, found in the lookup service by its UUID, and hands out views of it to callers.
 * getVcUserView reads the caller's session from thread-local storage. A system session gets the
 * admin view; any other session gets its cached view from the server registry, or a new view whose
 * connection logs in through the session's own login handler or through super-user impersonation.
 * New user views are started before they are registered, all user connections share one HTTP
 * configuration, and every client configuration carries an interceptor that tags transport errors
 * with the endpoint host and port.
 */
package com.vmware.jvsl.sessions.net.impl.vc;

import com.vmware.jvsl.lookupsvc.JvslLookupService;
import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.jvsl.security.authentication.ServerViewRegistry;
import com.vmware.jvsl.security.authentication.SystemSession;
import com.vmware.jvsl.security.authentication.UserSession;
import com.vmware.jvsl.sessions.net.ConnectionException;
import com.vmware.jvsl.sessions.net.HmsThumbprintVerifier;
import com.vmware.jvsl.sessions.net.ServerRegistry;
import com.vmware.jvsl.sessions.net.ServerView;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.sessions.net.impl.ClientCreationInfo;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.jvsl.util.ArgumentChecker;
import com.vmware.jvsl.util.ExceptionAdapter;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Skeleton implementation for VcServer interface.
 */
public class ServerImpl extends AbstractVcServer implements VcServer {

   // we are interested in exceptions due to connections only and not in soap faults
   private static final ResultInterceptor INTERCEPTOR = new ResultInterceptor() {
      // Return values pass through unchanged.
      @Override
      public Object handleReturnVal(Object returnVal, InvocationContext context) {
         return returnVal;
      }

      @Override
      public Exception handleSoapFault(Exception fault, InvocationContext context) {
         return fault; // don't note soap faults
      }

      @Override
      public Exception handleException(Exception clientEx, InvocationContext context) {
         // An exception is tagged only when the invocation has a binding with an endpoint URI,
         // because the host and port are read from it.
         if (context.getBinding() == null) {
            return clientEx; // don't collect exceptions in case of missing binding
         }
         URI endPoint = context.getBinding().getEndpointUri();
         if (endPoint == null) return clientEx; // don't collect exceptions in case of missing endPoint
         // The original exception is still the one returned; the ConnectionException carrying the
         // endpoint host and port travels with it as a suppressed exception.
         ConnectionException exc = new ConnectionException();
         exc.initCause(clientEx);
         exc.setErrorDescription(clientEx.getMessage());
         exc.setAddress(context.getBinding().getEndpointUri().getHost());
         exc.setPort(context.getBinding().getEndpointUri().getPort());
         clientEx.addSuppressed(exc);
         return clientEx;
      }
   };

   /**
    * Monitor object for synchronizing user view creation and registration in ServerViewRegistry
    */
   protected final Object userViewMonitor = new Object();

   /**
    * The superclass constructor has already built the admin view before the checks here run, and
    * the fields assigned below are declared further down in the class.
    */
   public ServerImpl(URI serverUri,
                     String vcUuid,
                     ServerRegistry serverRegistry,
                     ScheduledExecutorService pcmPollerExecutor,
                     Executor pcmUpdateHandlerExecutor,
                     HokStsService stsService,
                     JvslLookupService ls,
                     ScheduledExecutorService connectionScheduler,
                     Executor connectionDefaultNotifyExecutor,
                     Logger logger) {
      super(serverUri, pcmPollerExecutor, pcmUpdateHandlerExecutor, stsService, connectionScheduler, connectionDefaultNotifyExecutor, logger);

      // The STS service, scheduler and notify executor are checked again because this class keeps
      // its own references to them.
      ArgumentChecker ac = new ArgumentChecker();
      ac.addCheckNotNull(vcUuid, "vcUuid")
      .addCheckNotNull(serverRegistry, "serverRegistry")
      .addCheckNotNull(ls, "ls")
      .addCheckNotNull(stsService, "suStsService")
      .addCheckNotNull(connectionScheduler, "connectionScheduler")
      .addCheckNotNull(connectionDefaultNotifyExecutor, "connectionDefaultNotifyExecutor")
      .addCheckNotNull(logger, "logger");
      ac.checkLogErrorAndThrow(logger == null ? LoggerFactory.getLogger(getClass()) : logger);

      this.serverRegistry = serverRegistry;
      this.stsService = stsService;
      this.ls = ls;
      this.vcUuid = vcUuid;
      this.connectionDefaultNotifyExecutor = connectionDefaultNotifyExecutor;
      this.connectionScheduler = connectionScheduler;
   }

   /**
    * Creates a new instance.
    *
    * @param serverUri                    the server uri.
    * @param vcUuid                       uuid of the VC.
    * @param serverRegistry               server registry used for cross server HTTP functionality initialization.
    * @param pcmPollerExecutor            scheduled executor service for issuing PCM commands.
    * @param pcmUpdateHandlerExecutor     executor for processing VC Notifications
    * @param stsService                   for obtaining SAML tokens and signing SOAP envelopes.
    * @param siteName                     name of the site to which this VC belongs, for logging purposes only.
    * @param ls                           lookup service configuration.
    * @param connectionScheduler          scheduler used by connections
    * @param connectionDefaultNotifyExecutor default executor used by connections for notifying listeners.
    */
   public ServerImpl(URI serverUri,
                     String vcUuid,
                     ServerRegistry serverRegistry,
                     ScheduledExecutorService pcmPollerExecutor,
                     Executor pcmUpdateHandlerExecutor,
                     HokStsService stsService,
                     String siteName,
                     JvslLookupService ls,
                     ScheduledExecutorService connectionScheduler,
                     Executor connectionDefaultNotifyExecutor) {
      // The site name only selects the logger category, so servers of different sites log under
      // separate names.
      this(serverUri, vcUuid, serverRegistry, pcmPollerExecutor, pcmUpdateHandlerExecutor, stsService, ls, connectionScheduler, connectionDefaultNotifyExecutor, LoggerFactory.getLogger("jvsl.sessions.server.vc." + siteName));
   }

   /** {@inheritDoc} */
   @Override
   public VcServerView getVcUserView() {
      // lookup the ticket in thread local storage
      UserSession userSession = ThreadLocalStorage.getSession();

      // Without a session in thread-local storage the caller is treated as not authenticated, and
      // a NotAuthenticated fault is logged as an error.
      if (userSession == null) {
         Exceptions.logAsErrorAndThrow(log, "Ticket not found in the thread local storage.", new NotAuthenticated());
         // add throw statement to please the compiler.
         throw new RuntimeException();
      }
      // System sessions share the admin view and never get a view of their own or a registry
      // entry.
      if (userSession instanceof SystemSession) {
         return getAdminView();
      }

      ServerViewRegistry viewRegistry = serverRegistry.getViewRegistry();
      // synchronize user view creation and registration in ServerViewRegistry
      // so that no two threads can create two separate view objects for the same session and server
      synchronized (userViewMonitor) {
         // Views are cached per session key and server, so the same session reaching a different
         // VC gets a separate view; this lookup and the registration at the end happen under one
         // lock.
         ServerView cachedVcView = viewRegistry.findView(userSession.getKey(), this);
         if (cachedVcView != null) {
            // Found a cached view for the given session ticket
            return (VcServerView) cachedVcView;
         }

         // Create a new VC VmomiConnection with the login handler for the user
         LoginHandler userLoginHandler;
         // Sessions that carry their own login handler create the VC session themselves; any other
         // session falls back to super-user impersonation with the session's user name and locale.
         if (userSession instanceof LoginHandlerSupplier) {
            // the login handler is responsible for the VC session creation
            userLoginHandler = ((LoginHandlerSupplier) userSession).getLoginHandler();
         } else {
            // the super user login handler is used to establish a session and then impersonate the client user
            userLoginHandler = new ImpersonatingLoginHandler(userSession.getUserName(), userSession.getLocale(), stsService);
         }

         // use inner connection class that overrides createClientConfig() with the shared configuration
         AbstractVcServer.VcConnection vcConnection = new AbstractVcServer.VcConnection(userLoginHandler, userSession.getLocale(), log, connectionScheduler, connectionDefaultNotifyExecutor) {
            @Override
            public CompletableFuture<HttpClientConfiguration> createClientConfig(VmodlVersion version, ClientCreationInfo createContext) {
               // User connections take the shared configuration instead of this server's
               // createClientConfig, so the API version is ignored and all user views reuse one
               // HttpConfiguration.
               return createSharedConfig(createContext);
            }
         };

         VcServerView vcUserView = new ServerViewImpl(vcConnection, pcmPollerExecutor, pcmUpdateHandlerExecutor);

         boolean started = false;
         Exception exception = null;
         // start the view
         try {
            // start runs while userViewMonitor is held, so other threads asking for a user view of
            // this server wait until it returns.
            vcUserView.start();
            started = true;
         } catch (InterruptedException | ExecutionException e) {
            exception = e;
         }
         // A view that fails to start is stopped to release its connection and is never
         // registered, so the next call for the same session tries again from scratch.
         if (!started) {
            // we failed to start the view, to clean up the connection we need to call 'stop'
            try {
               log.debug("Stopping VC user view that was not succesfully started, to clean up the connection.");
               vcUserView.stop();
            } catch (InterruptedException | ExecutionException e) {
               log.warn("Failed to stop VC user view that was not successfully started: " + e.toString(), e);
            }
            String vcAddress = getAddress() + ":" + getPort();
            log.error("Could not start user connection to VC " + vcAddress + " on behalf of user " + userSession.getUserName(), exception);
            // The start failure reaches the caller wrapped in ExceptionAdapter, while a failure of
            // the cleanup stop above is only logged.
            throw new ExceptionAdapter(exception);
         }
         // Registered only after a successful start, so the registry never hands out a view that
         // failed to start.
         viewRegistry.registerView(userSession.getKey(), this, vcUserView);
         return vcUserView;
      }
   }

   @Override
   protected CompletableFuture<ClientCreationInfo> getClientContext() {
      // The lookup result both fills the server registry's thumbprint cache and builds the client
      // context, so the certificates are cached before any client is created from that context.
      return findVcLsRegistration().thenApply(vcReg -> {
         URI vcUri = vcReg.getUri();
         serverRegistry.addToThumbprintCache(vcUri, vcReg.getCerts());
         // The version map path is absolute, so resolve replaces any path in vcUri while keeping
         // its scheme, host and port; the verifier checks the VC host against the thumbprint
         // registered in the lookup service.
         return new ClientCreationInfo(
                 vcUri,
                 vcUri.resolve("/sdk/vimServiceVersions.xml"), // location of the API version map file
                 new HmsThumbprintVerifier(vcUri.getHost(), vcReg.getThumbprint()),
                 vcReg.getCerts());
      });
   }

   /**
    * Holds the first HttpConfiguration built by createSharedConfig; nothing resets it, so every
    * later user connection reuses it.
    */
   private final AtomicReference<HttpConfiguration> sharedHttpConfigRef = new AtomicReference<>(null);
   private final ServerRegistry serverRegistry;
   private final HokStsService stsService;
   private final JvslLookupService ls;
   private final String vcUuid;
   private final Executor connectionDefaultNotifyExecutor;
   private final ScheduledExecutorService connectionScheduler;

   /**
    * Method for creating the shared configuration for the VC user views.
    * This is used to prevent creating a new HTTP configuration per user.
    * <p>
    * The configuration contains the intercept for Connection exceptions, attaching ConnectionExceptions with the endpoint info.
    *
    * @param context the client configuration context
    * @return the client configuration
    */
   protected CompletableFuture<HttpClientConfiguration> createSharedConfig(ClientCreationInfo context) {
      // the first created http config is kept and reused for all subsequent requests, regardless of the context's server URI
      HttpConfiguration httpConfig = serverRegistry.createHttpConfig(context.getServerUri(), context.getCertificates());
      // Each call still builds a configuration first; if another call has already stored one,
      // compareAndSet fails and the stored one is used instead. For example, the first user view
      // stores its configuration and the second user view uses that same object.
      if (!sharedHttpConfigRef.compareAndSet(null, httpConfig)) {
         // it is already set, use it
         httpConfig = sharedHttpConfigRef.get();
      }
      // Only the client configuration is new on each call; the interceptor is the single static
      // instance.
      return CompletableFuture.completedFuture(serverRegistry.createClientConfiguration(httpConfig, INTERCEPTOR));
   }

   /**
    * Method for creating a client configuration.
    *
    * @param version the API version (not used).
    * @param context the client configuration context.
    * @return the client configuration
    */
   @Override
   protected CompletableFuture<HttpClientConfiguration> createClientConfig(VmodlVersion version, ClientCreationInfo context) {
      // Unlike createSharedConfig, this builds a fresh HttpConfiguration on every call; it serves
      // the admin connection and any connection that does not override it.
      HttpConfiguration httpConfig = serverRegistry.createHttpConfig(context.getServerUri(), context.getCertificates());
      return CompletableFuture.completedFuture(serverRegistry.createClientConfiguration(httpConfig, INTERCEPTOR));

   }

   /**
    * The lookup runs on the connection notify executor, and the first VC whose ID equals vcUuid is
    * used; when none matches, the RuntimeException completes the returned future exceptionally
    * instead of being thrown to the caller.
    */
   private CompletableFuture<PlatformService> findVcLsRegistration() {
      // lookup VC in lookup svc
      return CompletableFuture.supplyAsync(() -> ls.findAllVcs().stream().filter(vc -> vc.getId().equals(vcUuid)).findFirst().orElseThrow(() -> new RuntimeException("VC with uuid '" + vcUuid + "' not found.")),
                                           connectionDefaultNotifyExecutor);
   }
}
