/*
 * Lazily builds, starts and caches the local vCenter and PBM server views from the single local VC
 * record, and assembles the HTTP settings those views connect with. Each local server is created
 * once under its own lock, started, then reused. Subclasses supply the lookup service, the admin
 * STS service, per-UUID server lookup and the thumbprint cache. createHttpConfig yields the
 * HttpConfiguration that createClientConfiguration then wraps with the VLSI executor and a result
 * interceptor.
 */
package com.vmware.jvsl.sessions.net;

import com.vmware.jvsl.lookupsvc.JvslLookupService;
import com.vmware.jvsl.security.authentication.ServerViewRegistry;
import com.vmware.jvsl.sessions.NotInitializedException;
import com.vmware.jvsl.sessions.db.entitites.LocalVcEntity;
import com.vmware.jvsl.sessions.db.repository.LocalServerRepository;
import com.vmware.jvsl.sessions.db.repository.LocalVcRepository;
import com.vmware.jvsl.sessions.net.impl.pbm.PbmServerImpl;
import com.vmware.jvsl.sessions.net.impl.vc.ServerImpl;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.jvsl.util.ArgumentChecker;
import com.vmware.jvsl.util.HttpConfigurationFactory;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public abstract class ServerRegistry {

   public static final Logger log = LoggerFactory.getLogger("jvsl.sessions");

   /**
    * Injected by Spring after construction rather than passed to the constructor, so getLocalVcTx,
    * createLocalSite and both local-server factories depend on injection having completed.
    */
   @Autowired
   private LocalVcRepository localVcRepository;

   private final LocalServerRepository localServerRepository;

   /**
    * Stored for subclasses; nothing in this class reads it.
    */
   protected final boolean useSsl;

   /**
    * Null until the first getLocalVcServer call; read and written only while localVcLock is held.
    */
   private VcServer localVc;
   /**
    * Same lifecycle as localVc, guarded by localPbmLock; protected so subclasses can reach the
    * cached PBM view.
    */
   protected PbmServer localPbm;

   private final Lock localVcLock;
   protected final Lock localPbmLock;

   /**
    * Cached by getThisServer on first use and never reset here.
    */
   protected LocalSite localSite;

   protected final ExecutorService vlsiExecutor;
   protected final ExecutorService executor;
   protected final ScheduledExecutorService scheduledExecutor;
   protected final ServerViewRegistry viewRegistry;
   protected final HttpConfigurationFactory httpConfigurationFactory;
   protected final ScheduledExecutorService pcmPollerExecutor;
   protected final Executor pcmUpdateHandlerExecutor;

   /**
    * Only viewRegistry and vlsiExecutor are checked for null, before any field is assigned; the
    * other executors, the repository and the factory are stored exactly as given and may be null.
    */
   public ServerRegistry(ExecutorService executor,
         ScheduledExecutorService scheduledExecutor,
         ExecutorService vlsiExecutor,
         ScheduledExecutorService pcmPollerExecutor,
         Executor pcmUpdateHandlerExecutor,
         ServerViewRegistry viewRegistry,
         LocalServerRepository localSiteRepository,
         boolean useSsl,
         HttpConfigurationFactory httpConfigurationFactory) {
      super();
      ArgumentChecker ac = new ArgumentChecker();
      ac.addCheckNotNull(viewRegistry, "viewRegistry");
      ac.addCheckNotNull(vlsiExecutor, "vlsiExecutor");
      ac.checkLogErrorAndThrow(log);
      this.vlsiExecutor = vlsiExecutor;
      this.executor = executor;
      this.scheduledExecutor = scheduledExecutor;
      this.pcmPollerExecutor = pcmPollerExecutor;
      this.pcmUpdateHandlerExecutor = pcmUpdateHandlerExecutor;
      this.viewRegistry = viewRegistry;
      this.localServerRepository = localSiteRepository;
      this.useSsl = useSsl;
      this.httpConfigurationFactory = httpConfigurationFactory;

      // Two separate locks, so building the VC view and building the PBM view never block each
      // other.
      localVcLock = new ReentrantLock();
      localPbmLock = new ReentrantLock();
   }

   public ServerViewRegistry getViewRegistry() {
      return viewRegistry;
   }

   /**
    * Gets the local site, creating it on first use.
    * @throws NotInitializedException
    */
   public synchronized LocalSite getThisServer() throws NumberFormatException, NotInitializedException {
      if (localSite == null) {
         localSite = createLocalSite();
      }
      return localSite;
   }

   /**
    * Creation and start run inside the lock, so concurrent callers wait and all receive the same
    * instance. localVc is assigned before start(), so if start throws, the instance stays cached
    * and later calls return it without starting it again.
    */
   public VcServer getLocalVcServer() throws NotInitializedException, InterruptedException, ExecutionException {
      localVcLock.lock();
      try {
         if (localVc == null) {
            localVc = createLocalVc();
            localVc.start();
         }
      } finally {
         localVcLock.unlock();
      }
      return localVc;
   }

   /**
    * Mirrors getLocalVcServer under localPbmLock, with the same assign-before-start order.
    */
   public PbmServer getLocalPbmServer() throws InterruptedException, ExecutionException {
      localPbmLock.lock();
      try {
         if (localPbm == null) {
            localPbm = createLocalPbmServer();
            localPbm.start();
         }
      } finally {
         localPbmLock.unlock();
      }
      return localPbm;
   }

   /**
    * Creates a LocalSite instance
    * @throws NotInitializedException
    */
   private LocalSite createLocalSite() throws NumberFormatException, NotInitializedException {
      return new LocalSite(localServerRepository, localVcRepository);
   }

   protected VcServer createLocalVc() throws NotInitializedException {
      LocalVcEntity vcEntity = getLocalVcTx();
      return new ServerImpl(URI.create("https://" + vcEntity.getAddress() + ":" + vcEntity.getPort() + "/sdk"),
                            vcEntity.getUuidAsString(), this, pcmPollerExecutor, pcmUpdateHandlerExecutor,
                            getAdminStsService(), vcEntity.getSiteName(), getLookupService(), scheduledExecutor,
                            executor);
   }

   /**
    * Returns whatever single local VC record the repository holds, inside a read-only transaction.
    */
   @Transactional(readOnly = true)
   public LocalVcEntity getLocalVcTx() {
      return localVcRepository.getLocalVc();
   }

   private PbmServer createLocalPbmServer() throws NotInitializedException {
      LocalVcEntity vcEntity = getLocalVcTx();
      return new PbmServerImpl(URI.create("https://" + vcEntity.getAddress() + ":" + vcEntity.getPort() + PBM_SDK_PATH),
            vcEntity.getUuidAsString(), this, getAdminStsService(), getLookupService(), scheduledExecutor, executor,
            vcEntity.getThumbprint(), log);
   }

   static final private String PBM_SDK_PATH = "/pbm/sdk";

   public abstract VcServer getVcServer(UUID serverUuid) throws Exception;

   protected abstract JvslLookupService getLookupService();

   protected abstract HokStsService getAdminStsService();

   public abstract void addToThumbprintCache(URI uri, X509Certificate[] certificates);

   /**
    * The certificate is cached before the thumbprint is computed. certificates[0] is taken as the
    * leaf, so an empty array fails with an index error after the cache call. Only the URI host,
    * not its port, is passed to the factory.
    */
   public HttpConfiguration createHttpConfig(URI uri, X509Certificate[] certificates) {
      addToThumbprintCache(uri, certificates);
      String thumbprint = CertificateThumbprint.fromCertificate(certificates[0]).toString();
      return httpConfigurationFactory.createHttpConfiguration(uri.getHost(), thumbprint);
   }

   public HttpClientConfiguration createClientConfiguration(HttpConfiguration httpConfiguration,
         ResultInterceptor resultInterceptor) {
      // A new request-context provider is built on every call. Calls made through the resulting
      // client run on vlsiExecutor.
      HttpClientConfiguration clientConfiguration = HttpConfigurationFactory.Factory.createHttpClientConfiguration(
            new ExistingRequestContextProviderImpl());
      clientConfiguration.setExecutor(vlsiExecutor);
      clientConfiguration.setHttpConfiguration(httpConfiguration);
      clientConfiguration.setResultInterceptor(resultInterceptor);
      return clientConfiguration;
   }
}
