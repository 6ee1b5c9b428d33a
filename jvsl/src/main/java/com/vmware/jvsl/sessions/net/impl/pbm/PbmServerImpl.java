/*
 * Connects to a PBM endpoint that belongs to one VC, found by that VC's uuid, and exposes the
 * connection as a single admin view. The nested connection drives the flow. It looks the VC up in
 * the lookup service, then finds the PBM registration on the same site and node, and caches that
 * registration's certificates in the server registry. Finally it logs in with a token delegated to
 * the PBM owner's solution user. The STS service, lookup service and both executors are shared by
 * every step. start and stop only forward to the admin view.
 */
package com.vmware.jvsl.sessions.net.impl.pbm;

import com.vmware.jvsl.lookupsvc.JvslLookupService;
import com.vmware.jvsl.lookupsvc.LookupCriteria;
import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.HmsThumbprintVerifier;
import com.vmware.jvsl.sessions.net.PbmServer;
import com.vmware.jvsl.sessions.net.PbmServerView;
import com.vmware.jvsl.sessions.net.ServerRegistry;
import com.vmware.jvsl.sessions.net.impl.AbstractServer;
import com.vmware.jvsl.sessions.net.impl.ClientCreationInfo;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.jvsl.util.ArgumentChecker;
import com.vmware.jvsl.util.VlsiCompletableFuture;
import com.vmware.vim.binding.pbm.auth.SessionManager;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic PBM server implementation.
 *
 * @see PbmServer
 */
public class PbmServerImpl extends AbstractServer<PbmServerView> implements PbmServer {
   /**
    * Lifetime requested for the delegated login token: 8 hours, which is 28800 seconds.
    */
   private static final long PBM_TOKEN_LIFETIME = TimeUnit.HOURS.toSeconds(8);
   private final URI           serverUri;
   private final PbmServerView adminView;
   private final ServerRegistry                serverRegistry;
   private final HokStsService                 stsService;
   private final JvslLookupService             ls;
   private final String                        vcUuid;
   private final Executor                      connectionDefaultNotifyExecutor;
   private final ScheduledExecutorService      connectionScheduler;

   /**
    * Constructor creating the server implementation.
    *
    * @param serverUri address of the server
    * @param vcUuid uuid of the VC server to connect to
    * @param serverRegistry server registry for the VC server
    * @param stsService sts to use for the logins
    * @param ls lookup service to query for PBM endpoints
    * @param connectionScheduler connection scheduler for retries, pings etc.
    * @param connectionDefaultNotifyExecutor executor for contuniations on futures that can be completed in the commmon
    *        threadpool
    * @param thumbprint for the server certificate
    * @param logger for the server
    */
   public PbmServerImpl(final URI serverUri, final String vcUuid, final ServerRegistry serverRegistry,
      final HokStsService stsService, final JvslLookupService ls,
      final ScheduledExecutorService connectionScheduler, final Executor connectionDefaultNotifyExecutor,
      final CertificateThumbprint thumbprint, final Logger logger) {
      super(logger);

      final ArgumentChecker ac = new ArgumentChecker();
      // Every constructor argument except thumbprint must be non-null. All failures are collected
      // and then reported together by the next call.
      ac.addCheckNotNull(serverUri, "serverUri").addCheckNotNull(vcUuid, "vcUuid")
         .addCheckNotNull(serverRegistry, "serverRegistry").addCheckNotNull(stsService, "suStsService")
         .addCheckNotNull(ls, "ls").addCheckNotNull(connectionScheduler, "connectionScheduler")
         .addCheckNotNull(connectionDefaultNotifyExecutor, "connectionDefaultNotifyExecutor")
         .addCheckNotNull(logger, "logger");
      // The fallback logger is only needed when logger itself is null, so that the failed check
      // can still be logged.
      ac.checkLogErrorAndThrow(logger == null ? LoggerFactory.getLogger(getClass()) : logger);

      setThumbprint(thumbprint);

      this.serverUri = serverUri;
      this.serverRegistry = serverRegistry;
      this.stsService = stsService;
      this.ls = ls;
      this.vcUuid = vcUuid;
      this.connectionDefaultNotifyExecutor = connectionDefaultNotifyExecutor;
      this.connectionScheduler = connectionScheduler;
      // The view and its connection are built here but do nothing until start is called.
      adminView = new PbmServerViewImpl(new PbmAdminVmomiConnection());
   }

   @Override
   public String getAddress() {
      // Only the host is returned; scheme and path are dropped.
      return serverUri.getHost();
   }

   @Override
   public int getPort() {
      // java.net.URI returns -1 when the URI has no explicit port.
      return serverUri.getPort();
   }

   @Override
   public PbmServerView getAdminView() {
      return adminView;
   }

   @Override
   public void start() throws InterruptedException, ExecutionException {
      adminView.start();
   }

   @Override
   public void stop() throws InterruptedException, ExecutionException {
      adminView.stop();
   }

   /**
    * Return the Vmodl version for the admin view of this server.
    *
    * @return the Vmodl version
    */
   public VmodlVersion getVmodlVersion() {
      // Reads the version from a freshly built connection context, so it reflects whatever version
      // the connection negotiated.
      return adminView.getConnectionContext().getVersion();
   }

   /**
    * Picks the first VC whose id equals vcUuid. If there is none, the RuntimeException completes
    * the future exceptionally, which aborts the whole client-context chain.
    */
   private CompletableFuture<PlatformService> findVcLsRegistration() {
      return CompletableFuture.supplyAsync(() -> ls.findAllVcs().stream()
         .filter(vc -> vc.getId().equals(vcUuid))
         .findFirst()
         .orElseThrow(() -> new RuntimeException("VC with uuid '" + vcUuid + "' not found.")),
         connectionDefaultNotifyExecutor);
   }

   /**
    * Looks up the PBM service on the VC's site and node, so the endpoint found is the one paired
    * with that VC.
    */
   private CompletableFuture<PlatformService> findPbmLsRegistration(final String vcSiteId, final String vcNodeId) {
      return CompletableFuture.supplyAsync(() -> ls.findService(
         new LookupCriteria(vcSiteId, vcNodeId, "com.vmware.vim.sms", "sms", "https", "com.vmware.vim.pbm")),
         connectionDefaultNotifyExecutor);
   }

   /**
    * Two steps: first a renewable token delegated to pbmSu is obtained from the STS, and then it
    * is presented to the PBM session manager.
    */
   private CompletableFuture<Void> login(final SessionManager sm, final String pbmSu) {
      final TokenSpec spec = new TokenSpec.Builder(PBM_TOKEN_LIFETIME)
            .delegationSpec(new TokenSpec.DelegationSpec(true, pbmSu))
            .renewable(true)
            .createTokenSpec();

      // The delegated token is fetched off the caller's thread on the notify executor, and the
      // SOAP login is composed after it.
      return CompletableFuture.supplyAsync(() -> stsService.getTokenByToken(spec), connectionDefaultNotifyExecutor)
         .thenCompose(delToken -> {
            SamlToken token = stsService.getToken();

            RequestContextImpl requestContext = new RequestContextImpl();
            // The login request is signed with the STS private key and the STS's own token. The
            // signing context has to be set on the stub before loginByToken is called.
            requestContext.setSignInfo(new SignInfoImpl(stsService.getPrivateKey(), token));

            ((Stub) sm)._setRequestContext(requestContext);

            final VlsiCompletableFuture<Void> result = new VlsiCompletableFuture<>();
            // The delegated token travels as XML. The returned future completes when the server
            // answers the login.
            sm.loginByToken(delToken.toXml(), result);
            return result;
         });
   }

   /**
    * Carries the solution user name from getClientContext to the login step, alongside the
    * standard creation data.
    */
   private static class PbmClientCreationInfo extends ClientCreationInfo {
      final String solutionUser;

      public PbmClientCreationInfo(final URI serverUri, final URI versionsUri, final ThumbprintVerifier thumbprintVerifier,
         final X509Certificate[] certificates, final String solutionUser) {
         super(serverUri, versionsUri, thumbprintVerifier, certificates);
         this.solutionUser = solutionUser;
      }
   }

   private class PbmAdminVmomiConnection extends PbmVmomiConnection {
      protected PbmAdminVmomiConnection() {
         super(log, connectionScheduler, connectionDefaultNotifyExecutor);
      }

      @Override
      public CompletableFuture<ClientCreationInfo> getClientContext() {
         // The two lookups are chained because the PBM query needs the site and node ids taken
         // from the VC registration.
         return findVcLsRegistration()
            .thenCompose(vcReg -> findPbmLsRegistration(vcReg.getViSite(), vcReg.getNodeId())
               .thenApply(pbmReg -> {
                  log.info("Using VC '{}' and PBM '{}'", vcReg, pbmReg);

                  final URI pbmUri = pbmReg.getUri();
                  // Keeps the part of the owner id before the first @; for example "name@domain"
                  // becomes "name". An id with no @ is kept whole.
                  final String pbmSu = pbmReg.getOwnerId().split("@")[0];

                  // Caches the PBM certificates before the client is created, so the HTTP config
                  // built later can use them.
                  serverRegistry.addToThumbprintCache(pbmUri, pbmReg.getCerts());

                  return new PbmClientCreationInfo(pbmReg.getUri(), vcReg.getUri().resolve("/sdk/vimServiceVersions.xml"),
                     new HmsThumbprintVerifier(pbmUri.getHost(), pbmReg.getThumbprint()), pbmReg.getCerts(), pbmSu);
               }));
      }

      @Override
      public CompletableFuture<HttpClientConfiguration> createClientConfig(final VmodlVersion version,
         final ClientCreationInfo context) {
         // The version argument is not used; the config depends only on the server URI and the
         // certificates.
         final HttpConfiguration httpConfig = serverRegistry.createHttpConfig(context.getServerUri(), context.getCertificates());
         final HttpClientConfiguration config = serverRegistry.createClientConfiguration(httpConfig, null);

         return CompletableFuture.completedFuture(config);
      }

      @Override
      protected CompletableFuture<Void> login(final SessionManager sm, final ClientCreationInfo context) {
         // The cast relies on getClientContext always producing a PbmClientCreationInfo. Any other
         // context type would throw ClassCastException.
         return PbmServerImpl.this.login(sm, ((PbmClientCreationInfo) context).solutionUser);
      }
   }
}
