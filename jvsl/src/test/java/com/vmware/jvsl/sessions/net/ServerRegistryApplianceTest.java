/*
 * Runs the library's ServerRegistry end to end against one in-process appliance. Local site and VC
 * records in an in-memory database point at the appliance, and a solution user's holder-of-key STS
 * supplies the admin tokens. Tests open VC and PBM views, subscribe to the property collector,
 * impersonate session users, reconnect persistent connections after the appliance ends their
 * sessions, and check certificate handling. The thread pools, view registry, appliance, context
 * and registry are static and shared by all tests; they are built in start and torn down in stop.
 * Tests that end sessions, stop the appliance or switch the trust method restore the shared state
 * in finally blocks.
 */
package com.vmware.jvsl.sessions.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.jvsl.TestAppliance;
import com.vmware.jvsl.lookupsvc.JvslLookupService;
import com.vmware.jvsl.pcm.AsyncUpdateHandler;
import com.vmware.jvsl.security.authentication.ServerViewRegistry;
import com.vmware.jvsl.security.authentication.SsoUserSessionImpl;
import com.vmware.jvsl.security.authentication.SystemSession;
import com.vmware.jvsl.security.authentication.UserSessionImpl;
import com.vmware.jvsl.sessions.db.entitites.LocalServerEntity;
import com.vmware.jvsl.sessions.db.entitites.LocalVcEntity;
import com.vmware.jvsl.sessions.db.entitites.VmomiServerEntityBase;
import com.vmware.jvsl.sessions.db.repository.LocalServerRepository;
import com.vmware.jvsl.sessions.db.repository.impl.LocalServerRepositoryImpl;
import com.vmware.jvsl.sessions.db.repository.impl.LocalVcRepositoryImpl;
import com.vmware.jvsl.sessions.net.impl.PersistentConnection;
import com.vmware.jvsl.sessions.net.impl.pbm.PbmConnectionHandler;
import com.vmware.jvsl.sessions.net.impl.pbm.PbmSoapStubAdapterFactory;
import com.vmware.jvsl.sessions.net.impl.vc.ConnectionHandlerImpl;
import com.vmware.jvsl.sessions.net.impl.vc.ImpersonatingLoginHandler;
import com.vmware.jvsl.sessions.net.impl.vc.LoginHandler;
import com.vmware.jvsl.sessions.net.impl.vc.SolutionUserLoginHandler;
import com.vmware.jvsl.sessions.net.impl.vc.SsoLoginHandler;
import com.vmware.jvsl.sessions.net.impl.vc.VcSoapStubAdapterFactory;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.jvsl.util.HttpConfigurationFactory;
import com.vmware.jvsl.util.VmodlVersions;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vim.version.v8_0_0_1;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.net.URI;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * VC and PBM connections as the library's caller gets them: its ServerRegistry, over local records, against the appliance.
 * The tests of authorization start and stop the same registry (start, registry, stop).
 */
public class ServerRegistryApplianceTest {
   private static final Logger LOG = LoggerFactory.getLogger("test.registry");
   /**
    * POOL and SCHEDULER fill every executor slot of the registry and of the connections built
    * here. stop shuts them down last.
    */
   private static final ExecutorService POOL = Executors.newCachedThreadPool();
   private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(4);
   /**
    * Shared by every test, and stop stops each view still registered in it.
    */
   private static final Views VIEWS = new Views();
   private static TestAppliance appliance;
   private static HokStsService sts;
   private static AnnotationConfigApplicationContext context;
   private static Registry registry;

   /** The caller's view registry. */
   static class Views implements ServerViewRegistry {
      /**
       * Keyed by the list (session key, server). List.of compares element by element, so the same
       * pair always maps to the same view.
       */
      final Map<List<Object>, ServerView<?>> views = new ConcurrentHashMap<>();

      @Override
      public ServerView<?> findView(String key, Server<?> server) {
         return views.get(List.of(key, server));
      }

      @Override
      public <V extends ServerView<?>> void registerView(String key, Server<V> server, V view) {
         // Registering the same pair again replaces the earlier view.
         views.put(List.of(key, server), view);
      }

      @Override
      @SuppressWarnings("unchecked")
      public <V extends ServerView<?>> V unregisterView(String key, Server<V> server) {
         return (V) views.remove(List.of(key, server));
      }
   }

   /** The caller's registry: servers found through the appliance's Lookup Service, admin token of a solution. */
   static class Registry extends ServerRegistry {
      private final ThumbprintCache cache;

      Registry(LocalServerRepository sites, ThumbprintCache cache) {
         // For each host and thumbprint, the registry gets a fresh HttpConfiguration whose
         // HmsThumbprintVerifier applies the local site's trust method and the context's cache.
         super(POOL, SCHEDULER, POOL, SCHEDULER, POOL, VIEWS, sites, true, (host, thumbprint) -> {
            HttpConfiguration http = HttpConfigurationFactory.Factory.createHttpConfiguration();
            http.setThumbprintVerifier(new HmsThumbprintVerifier(host, thumbprint));
            return http;
         });
         this.cache = cache;
      }

      @Override
      public VcServer getVcServer(UUID serverUuid) {
         // Only the local VC is served; a lookup of any VC by UUID throws.
         throw new UnsupportedOperationException("only the local VC here");
      }

      @Override
      protected JvslLookupService getLookupService() {
         // A new Lookup Service client from the appliance on every call.
         return appliance.ls();
      }

      @Override
      protected HokStsService getAdminStsService() {
         // The admin token comes from the "hms-solution" holder-of-key service, so admin views log
         // in as that solution user.
         return sts;
      }

      @Override
      public void addToThumbprintCache(URI uri, X509Certificate[] certificates) {
         // Only the first certificate is cached, with the URI's host as owner.
         cache.registerThumbprint(CertificateThumbprint.fromCertificate(certificates[0]), uri.getHost());
      }
   }

   /**
    * Reuses the base beans but points JPA at a "registry" in-memory database, so this context does
    * not see the other test's records.
    */
   static class Config extends LocalSiteContextTest.Config {
      @Override
      @Bean
      LocalContainerEntityManagerFactoryBean entityManagerFactory() {
         LocalContainerEntityManagerFactoryBean emf = super.entityManagerFactory();
         emf.setJpaPropertyMap(Map.of("hibernate.connection.driver_class", "org.apache.derby.jdbc.EmbeddedDriver",
               "hibernate.connection.url", "jdbc:derby:memory:registry;create=true"));
         return emf;
      }

      @Bean
      KeyStore hmsTrustStore() throws Exception {
         // load(null, null) initialises a key store with no entries, so this trust store bean
         // holds no certificates.
         KeyStore empty = KeyStore.getInstance("PKCS12");
         empty.load(null, null);
         return empty;
      }

      @Bean
      ScheduledExecutorService pingScheduledThreadPool() {
         // The ping scheduler bean is the shared SCHEDULER.
         return SCHEDULER;
      }

      @Bean
      Registry registry(LocalServerRepositoryImpl sites, LocalSiteContextTest.Cache cache) {
         // The registry receives the site repository and the base config's Cache, so
         // addToThumbprintCache fills the same cache the verifiers read.
         return new Registry(sites, cache);
      }
   }

   @BeforeAll
   public static void start() throws Exception {
      appliance = new TestAppliance();
      // The solution user must exist before the context is built, because the registry's
      // getAdminStsService returns this field.
      sts = appliance.hok("hms-solution");
      context = new AnnotationConfigApplicationContext(Config.class);
      LocalServerEntity site = fill(new LocalServerEntity(), UUID.randomUUID());
      site.setTrustMethod(TrustMethod.CertificateThumbprint);
      site.setDbVersion("1");
      // The VC record takes the appliance's vcUuid, so the registry's local VC is the appliance's
      // own VC.
      LocalVcEntity vc = fill(new LocalVcEntity(), UUID.fromString(appliance.vcUuid));
      new TransactionTemplate(context.getBean(JpaTransactionManager.class)).executeWithoutResult(tx -> {
         context.getBean(LocalServerRepositoryImpl.class).create(site);
         context.getBean(LocalVcRepositoryImpl.class).create(vc);
      });
      registry = context.getBean(Registry.class);
   }

   /**
    * Points a record at the appliance: loopback address, its port, its site, HTTPS and the
    * thumbprint of its certificate.
    */
   private static <T extends VmomiServerEntityBase> T fill(T entity, UUID uuid) {
      entity.setUuid(uuid);
      entity.setAddress("127.0.0.1");
      entity.setPort(appliance.appliance.getPort());
      entity.setSiteName(appliance.site);
      entity.setProtocol(Protocol.HTTPS);
      entity.setThumbprint(CertificateThumbprint.fromCertificate(appliance.appliance.getCertificate()));
      return entity;
   }

   @AfterEach
   void clearThread() {
      // Without this, a session set by one test would stay on the thread and be seen by the next
      // test running on it.
      ThreadLocalStorage.clear();
   }

   /**
    * Gives other tests access to the shared registry.
    */
   public static ServerRegistry registry() {
      return registry;
   }

   @AfterAll
   public static void stop() throws Exception {
      // User views stop first, then the local VC, the context and the appliance. The pools go
      // last, after everything that ran on them has stopped.
      for (ServerView<?> view : VIEWS.views.values()) {
         view.stop();
      }
      registry.getLocalVcServer().stop();
      context.close();
      appliance.stop();
      POOL.shutdownNow();
      SCHEDULER.shutdownNow();
   }

   /** What reaches a subscription, in order. */
   static class Updates extends LinkedBlockingQueue<Object> implements AsyncUpdateHandler {
      @Override
      public CompletableFuture<Void> handleObjectUpdate(String token, PropertyCollector.ObjectUpdate update, Object callback) {
         add(update);
         return CompletableFuture.completedFuture(null);
      }

      @Override
      public CompletableFuture<Void> handleErrorUpdate(String token, Throwable fault, Object callback) {
         add(fault);
         return CompletableFuture.completedFuture(null);
      }

      /** The keys of the extension list in the next update. */
      List<String> nextKeys() throws InterruptedException {
         // Waits up to 20 seconds. A timeout yields null, which makes assertInstanceOf fail.
         Object next = poll(20, TimeUnit.SECONDS);
         // Reads only the first change of the update and expects its value to be an Extension
         // array.
         Extension[] list = (Extension[]) assertInstanceOf(PropertyCollector.ObjectUpdate.class, next).getChangeSet()[0].getVal();
         return Arrays.stream(list).map(Extension::getKey).toList();
      }
   }

   @Test
   void localVcIsConnectedAsTheSolutionWithWorkingStubsAndPropertyCollector() throws Exception {
      VcServer vc = registry.getLocalVcServer();
      VcServerView admin = vc.getAdminView();
      VcConnectionContext context = admin.getConnectionContext();
      ManagedObjectReference em = context.getSic().getExtensionManager();
      PropertyCollector.PropertySpec property = new PropertyCollector.PropertySpec();
      property.setType(em.getType());
      // The filter watches only extensionList of the ExtensionManager taken from the service
      // content.
      property.setPathSet(new String[] { "extensionList" });
      PropertyCollector.ObjectSpec object = new PropertyCollector.ObjectSpec();
      object.setObj(em);
      PropertyCollector.FilterSpec spec = new PropertyCollector.FilterSpec();
      spec.setPropSet(new PropertyCollector.PropertySpec[] { property });
      spec.setObjectSet(new PropertyCollector.ObjectSpec[] { object });
      Updates updates = new Updates();
      admin.getPropertyCollectorManager().subscribe(spec, false, updates, null);
      // The first update carries the current list, which is empty before anything is registered.
      assertEquals(List.of(), updates.nextKeys());

      Extension extension = new Extension();
      extension.setKey("com.example.registry");
      BlockingFuture<Void> registered = new BlockingFuture<>();
      admin.createStub(ExtensionManager.class, em).registerExtension(extension, registered);
      // The call is asynchronous; get blocks until the server has completed it, so the update
      // below must follow it.
      registered.get();

      assertEquals(List.of("com.example.registry"), updates.nextKeys());
      // The admin connection logged in as the solution user behind getAdminStsService.
      assertEquals("hms-solution", context.getUsername());
      assertEquals("127.0.0.1", vc.getAddress());
      assertEquals(appliance.appliance.getPort(), vc.getPort());
   }

   private static UserSessionImpl session(String key, LoginHandler handler) {
      Calendar now = Calendar.getInstance();
      // A null handler gives a plain UserSessionImpl; any other handler gives an
      // SsoUserSessionImpl that owns it. Both use the locale de_DE.
      return handler == null ? new UserSessionImpl(key, TestAppliance.USER, "Admin", now, now, "de_DE", null, null, false, null)
            : new SsoUserSessionImpl(key, TestAppliance.USER, "Admin", now, now, "de_DE", null, null, handler, false, null);
   }

   @Test
   void userViewsImpersonateTheSessionsUserOncePerSession() throws Exception {
      VcServer vc = registry.getLocalVcServer();
      // With no session on the thread, a user view cannot be made.
      assertThrows(NotAuthenticated.class, vc::getVcUserView);
      ThreadLocalStorage.setSession(new SystemSession());
      // A SystemSession is served by the admin view itself.
      assertSame(vc.getAdminView(), vc.getVcUserView());

      ThreadLocalStorage.setSession(session("key-user", null));
      // A plain session is impersonated: the view carries the session's user and locale, is
      // cached, and is registered in VIEWS under the session key.
      VcServerView view = vc.getVcUserView();

      assertEquals(TestAppliance.USER, view.getUsername());
      assertEquals("de_DE", view.getLocaleId());
      assertSame(view, vc.getVcUserView());
      assertSame(view, VIEWS.findView("key-user", vc));
   }

   @Test
   void sessionsOwnLoginHandlersLogInAndKeepTheirTokens() throws Exception {
      VcServer vc = registry.getLocalVcServer();
      // A renewable token with a 3600-second lifetime.
      SamlToken token = sts.getToken(new TokenSpec.Builder(3600).renewable(true).createTokenSpec());
      SsoLoginHandler sso = new SsoLoginHandler(sts.getPrivateKey(), token, sts, SCHEDULER, "en");
      ThreadLocalStorage.setSession(session("key-sso", sso));
      assertEquals("hms-solution", vc.getVcUserView().getUsername());
      // Polls up to 100 times 50 ms, about 5 seconds, until the handler has swapped in a new token
      // id.
      for (int i = 0; i < 100 && sso.getTokenId().equals(token.getId()); i++) {
         Thread.sleep(50);
      }
      // The replacement token expires more than 47 hours from now, far beyond the first token's
      // one hour.
      assertTrue(sso.getTokenExpirationTime().getTime() > System.currentTimeMillis() + TimeUnit.HOURS.toMillis(47));

      HokStsService solution = appliance.hok("other-solution");
      ThreadLocalStorage.setSession(session("key-solution",
            new SolutionUserLoginHandler(solution.getPrivateKey(), "en", solution, SCHEDULER)));
      assertEquals("other-solution", vc.getVcUserView().getUsername());
   }

   @Test
   void localPbmLogsInWithATokenDelegatedToItsSolutionUser() throws Exception {
      PbmServer pbm = registry.getLocalPbmServer();

      // The local PBM admin view works, and its first resource type is STORAGE; PBM is served on
      // the appliance's port.
      assertEquals("STORAGE", pbm.getAdminView().getPbmProfileManager().fetchResourceType()[0].getResourceType());
      assertEquals(appliance.appliance.getPort(), pbm.getPort());
   }

   @Test
   void versionIsTheNewestBothSidesKnow() throws Exception {
      // The registry's negotiated version and VcVimServiceVersions agree on v8_0_0_1.
      assertEquals(v8_0_0_1.class, registry.getLocalVcServer().getAdminView().getConnectionContext().getVersion().getVersionClass());
      assertEquals(v8_0_0_1.class,
            new VcVimServiceVersions("127.0.0.1", appliance.appliance.getPort(), appliance.thumbprint()).getSupportedApiVersion());
   }

   /** The HTTP configuration that the registry makes for the appliance. */
   private static HttpConfiguration registryHttpConfig() {
      return registry.createHttpConfig(URI.create("https://127.0.0.1:" + appliance.appliance.getPort()),
            new X509Certificate[] { appliance.appliance.getCertificate() });
   }

   private static VcSoapStubAdapterFactory vcFactory(HttpConfiguration http) {
      // The stub version comes from VmodlVersions, looked up in the VMODL version map.
      return new VcSoapStubAdapterFactory("127.0.0.1", appliance.appliance.getPort(),
            VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(VmodlVersions.getVcVmodlVersion()), false, POOL, http);
   }

   /** A persistent connection to the VC, logging in as the solution user. */
   private static PersistentConnection vcConnection(HttpConfiguration http) {
      // The connection logs in as the "hms-solution" user, with a null locale.
      return new PersistentConnection(vcFactory(http),
            new ConnectionHandlerImpl(new SolutionUserLoginHandler(sts.getPrivateKey(), null, sts, SCHEDULER), LOG), LOG);
   }

   @Test
   void persistentConnectionsConnectAgainAfterTheSessionsEnd() throws Exception {
      VcServerView vcView = registry.getLocalVcServer().getAdminView();
      VmodlVersionMap versions = VmodlVersionMap.Factory.getVmodlVersionMap();
      int port = appliance.appliance.getPort();
      HttpConfiguration http = registryHttpConfig();
      PersistentConnection vc = vcConnection(http);
      // The PBM connection goes through vcView, the registry's admin VC view.
      PersistentConnection pbm = new PersistentConnection(new PbmSoapStubAdapterFactory("127.0.0.1", port,
            versions.getVersion(VmodlVersions.getPbmVmodlVersion()), POOL, http, vcView), new PbmConnectionHandler(LOG), LOG);
      vc.start();
      pbm.start();
      assertTrue(vc.isConnected() && pbm.isConnected());
      // ensureConnected returns true while the sessions are alive.
      assertTrue(vc.ensureConnected() && pbm.ensureConnected());

      // Ends every session on the server, including the admin view's session.
      appliance.appliance.endSessions();
      // The first ensureConnected after the loss returns false and reconnects, so the later call
      // returns true.
      assertFalse(vc.ensureConnected());
      // The admin view is reconnected before PBM, because PBM connects through it.
      vcView.ensureConnected();
      assertFalse(pbm.ensureConnected());
      assertTrue(vc.ensureConnected() && pbm.ensureConnected());

      vc.stop();
      pbm.stop();
      assertFalse(vc.isConnected() || pbm.isConnected());
   }

   @Test
   void pbmServerPingShutsItsClientDown() throws Exception {
      List<Client> clients = new ArrayList<>();
      PbmSoapStubAdapterFactory factory = new PbmSoapStubAdapterFactory("127.0.0.1", appliance.appliance.getPort(),
            VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(VmodlVersions.getPbmVmodlVersion()), POOL,
            registryHttpConfig(), registry.getLocalVcServer().getAdminView()) {
         @Override
         public Client createAdapter() {
            Client client = super.createAdapter();
            clients.add(client);
            return client;
         }
      };
      // pingServer creates one client through the factory, which records it, and shuts it down, so
      // the later getContent call on it fails.
      new PbmConnectionHandler(LOG).pingServer(factory);
      assertThrows(Exception.class,
            clients.get(0).createStub(com.vmware.vim.binding.pbm.ServiceInstance.class, "ServiceInstance")::getContent);
   }

   @Test
   void vcConnectionTellsItsMonitorsOfAChangedCertificate() throws Exception {
      HttpConfiguration http = HttpConfigurationFactory.Factory.createHttpConfiguration();
      // The verifier expects a thumbprint of an unrelated certificate, which the appliance does
      // not present.
      http.setThumbprintVerifier(new SingleThumbprintVerifier("127.0.0.1",
            CertificateThumbprint.fromCertificate(TestCerts.selfSigned("old")).toString()));
      PersistentConnection vc = vcConnection(http);
      BlockingQueue<String> changed = new LinkedBlockingQueue<>();
      vc.addMonitor(new ConnectionMonitor() {
         @Override public void onDisconnect(String id) { }
         @Override public void onConnect(String id) { }
         @Override public void onCertificateChange(String id) { changed.add(id); }
      });
      try {
         // Starting fails, and within 20 seconds the monitor is told of the certificate change.
         assertThrows(ExecutionException.class, () -> vc.start(60_000, true));
         assertNotNull(changed.poll(20, TimeUnit.SECONDS));
      } finally {
         vc.stop();
      }
   }

   @Test
   void vcConnectionPingingWithoutReconnectStaysDisconnectedWhenItsSessionEnds() throws Exception {
      PersistentConnection vc = vcConnection(registryHttpConfig());
      BlockingQueue<String> events = new LinkedBlockingQueue<>();
      vc.addMonitor(new ConnectionMonitor() {
         @Override public void onDisconnect(String id) { events.add("disconnect"); }
         @Override public void onConnect(String id) { events.add("connect"); }
         @Override public void onCertificateChange(String id) { }
      });
      try {
         // Pinging every 100 ms without reconnecting: after one connect and one disconnect, no
         // further event arrives within a second.
         vc.start(100, false);
         assertEquals("connect", events.poll(20, TimeUnit.SECONDS));
         appliance.appliance.endSessions();
         assertEquals("disconnect", events.poll(20, TimeUnit.SECONDS));
         assertNull(events.poll(1, TimeUnit.SECONDS));
         assertFalse(vc.isConnected());
      } finally {
         vc.stop();
         // endSessions also ended the registry's admin session, so it is reconnected for the other
         // tests.
         registry.getLocalVcServer().getAdminView().ensureConnected();
      }
   }

   @Test
   void stoppedConnectionsLogTheirImpersonatedAndSsoSessionsOut() throws Exception {
      SamlToken token = sts.getToken(new TokenSpec.Builder(3600).renewable(true).createTokenSpec());
      // An impersonating handler and an SSO token handler each get their own connection.
      for (LoginHandler handler : List.of(new ImpersonatingLoginHandler(TestAppliance.USER, "de_DE", sts),
            new SsoLoginHandler(sts.getPrivateKey(), token, sts, SCHEDULER, "en"))) {
         PersistentConnection vc = new PersistentConnection(vcFactory(registryHttpConfig()),
               new ConnectionHandlerImpl(handler, LOG), LOG);
         vc.start();
         // While the connection runs, the appliance's /sdk endpoint holds a session for its
         // cookie; stop logs that session out.
         String cookie = vc.getPingConnectionHandler().getSessionId();
         assertNotNull(appliance.appliance.getEndpoint("/sdk").sessionOfCookie(cookie));
         vc.stop();
         assertNull(appliance.appliance.getEndpoint("/sdk").sessionOfCookie(cookie));
      }
   }

   @Test
   void connectionFailuresOfTheVcNameItsEndpoint() throws Exception {
      // A user view of its own, so that the failure reaches no other test's connection.
      ThreadLocalStorage.setSession(session("key-down", null));
      ServiceInstance si = registry.getLocalVcServer().getVcUserView().getConnectionContext().getSi();
      // The appliance is stopped under a live stub and restarted in finally so the later tests
      // still have it.
      appliance.appliance.stop();
      Exception down;
      try {
         down = assertThrows(Exception.class, si::getServerClock);
      } finally {
         appliance.appliance.start();
      }
      // The failure's first suppressed exception is a ConnectionException that carries the
      // endpoint's address and port.
      ConnectionException endpoint = assertInstanceOf(ConnectionException.class, down.getSuppressed()[0]);
      assertEquals("127.0.0.1:" + appliance.appliance.getPort(), endpoint.getAddress() + ":" + endpoint.getPort());
   }

   @Test
   void siteThatTrustsCertificatesRefusesTheSelfSignedServer() throws Exception {
      // Under TrustedCertificate the self-signed appliance certificate is refused with
      // CertificateValidationException as the cause. The finally block restores the thumbprint
      // method.
      trustMethod(TrustMethod.TrustedCertificate);
      try {
         ServiceInstance si = vcFactory(registryHttpConfig()).createAdapter().createStub(ServiceInstance.class, "ServiceInstance");
         Exception refused = assertThrows(Exception.class, si::getServerClock);
         assertInstanceOf(CertificateValidationException.class, refused.getCause());
      } finally {
         trustMethod(TrustMethod.CertificateThumbprint);
      }
   }

   /**
    * Reads and updates the local site record in one committed transaction, so any verifier created
    * afterwards sees the new method.
    */
   private static void trustMethod(TrustMethod method) {
      LocalServerRepositoryImpl sites = context.getBean(LocalServerRepositoryImpl.class);
      new TransactionTemplate(context.getBean(JpaTransactionManager.class)).executeWithoutResult(tx -> {
         LocalServerEntity site = sites.getLocalSite();
         site.setTrustMethod(method);
         sites.update(site);
      });
   }
}
