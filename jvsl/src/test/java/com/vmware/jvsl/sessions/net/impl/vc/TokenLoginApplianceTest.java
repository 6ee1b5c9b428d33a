/*
 * Runs token logins against a TestAppliance started once for the class, with an STS that issues
 * holder-of-key tokens for "hms-solution". withVc drives VcRunnable with the appliance's
 * thumbprint pinned. Vc builds an AbstractVcServer from the Lookup Service entry; its admin view
 * is used to log in, to follow the session ending and the server restarting, and to check that a
 * failed version negotiation leaves no HTTP I/O threads running. Each server test creates its own
 * scheduler and executor and shuts them down in finally.
 */
package com.vmware.jvsl.sessions.net.impl.vc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.jvsl.TestAppliance;
import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.jvsl.run.VcLogin;
import com.vmware.jvsl.run.VcRunnable;
import com.vmware.jvsl.sessions.net.ConnectionMonitor;
import com.vmware.jvsl.sessions.net.ContextUnavailableException;
import com.vmware.jvsl.sessions.net.ExistingRequestContextProviderImpl;
import com.vmware.jvsl.sessions.net.SingleThumbprintVerifier;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.sessions.net.impl.ClientCreationInfo;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.jvsl.util.HttpConfigurationFactory;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * VC logins by token against the appliance: VcRunnable with VcLogin, and the admin view's TokenLoginHandler,
 * whose stubs log in again when the session ends and connect again when the server is back.
 */
class TokenLoginApplianceTest {
   /**
    * Shared by all tests; created in start and stopped in stop.
    */
   private static TestAppliance appliance;
   private static HokStsService sts;

   @BeforeAll
   static void start() throws Exception {
      appliance = new TestAppliance();
      sts = appliance.hok("hms-solution");
   }

   @AfterAll
   static void stop() {
      appliance.stop();
   }

   /** Logs in with the token and key, and gives the session's user. */
   private static String withVc(SamlToken token, PrivateKey key) {
      // Holds the user name set inside run() so withVc can return it afterwards.
      AtomicReference<String> user = new AtomicReference<>();
      VcRunnable.withVc(new VcRunnable(VcLogin.build("127.0.0.1", appliance.appliance.getPort(), token, key)) {
         @Override
         protected HttpConfiguration createHttpConfiguration() {
            HttpConfiguration config = super.createHttpConfiguration();
            config.setThumbprintVerifier(new SingleThumbprintVerifier("127.0.0.1", appliance.thumbprint()));
            return config;
         }

         @Override
         protected void run() {
            user.set(getSession().getUserName());
         }
      });
      return user.get();
   }

   @Test
   void withVcLogsInByHolderOfKeyTokenOnlyWhenValidAndSignedByItsKey() throws Exception {
      assertEquals("hms-solution", withVc(sts.getToken(), sts.getPrivateKey()));

      HokStsService other = appliance.hok("other");
      // The right token signed with another principal's key is refused, and InvalidLogin reaches
      // the caller of withVc.
      assertThrows(InvalidLogin.class, () -> withVc(sts.getToken(), other.getPrivateKey()));
      SamlToken expired = sts.getToken(new TokenSpec.Builder(1).createTokenSpec());
      // The token from this spec is no longer valid after the sleep, so the login with it fails.
      Thread.sleep(1100);
      assertThrows(InvalidLogin.class, () -> withVc(expired, sts.getPrivateKey()));
      // A second appliance issues a token for the same user name; the first appliance refuses it,
      // so the issuer counts and not only the name.
      TestAppliance foreign = new TestAppliance();
      try {
         HokStsService foreignSts = foreign.hok("hms-solution");
         assertThrows(InvalidLogin.class, () -> withVc(foreignSts.getToken(), foreignSts.getPrivateKey()));
      } finally {
         // Stopped even when the assertion fails, so its threads and port do not outlive the test.
         foreign.stop();
      }
   }

   /** The consumer's part of a VC server: where the VC is, found in the Lookup Service, and how to reach it. */
   static class Vc extends AbstractVcServer {
      /**
       * The Lookup Service entry of the VC, giving its URI, thumbprint and certificates.
       */
      private final PlatformService vc;

      Vc(PlatformService vc, HokStsService sts, ScheduledExecutorService scheduler, ExecutorService executor) {
         super(vc.getUri(), scheduler, executor, sts, scheduler, executor, LoggerFactory.getLogger("test.vc"));
         this.vc = vc;
      }

      @Override
      protected CompletableFuture<ClientCreationInfo> getClientContext() {
         // Already completed: the context comes straight from the entry, with the versions URI
         // derived from the VC URI and a verifier pinned to the VC host and thumbprint.
         return CompletableFuture.completedFuture(new ClientCreationInfo(vc.getUri(), VcVmomiConnection.getVersionsUri(vc.getUri()),
               new SingleThumbprintVerifier(vc.getUri().getHost(), vc.getThumbprint()), vc.getCerts()));
      }

      @Override
      protected CompletableFuture<HttpClientConfiguration> createClientConfig(VmodlVersion version, ClientCreationInfo info) {
         // A fresh HTTP configuration that carries the context's pinned verifier; it replaces the
         // client configuration's own HTTP configuration.
         HttpConfiguration http = HttpConfigurationFactory.Factory.createHttpConfiguration();
         http.setThumbprintVerifier(info.getThumbprintVerifier());
         HttpClientConfiguration config = HttpConfigurationFactory.Factory
               .createHttpClientConfiguration(new ExistingRequestContextProviderImpl());
         config.setHttpConfiguration(http);
         return CompletableFuture.completedFuture(config);
      }

      @Override
      public VcServerView getVcUserView() {
         // These tests use only the admin view.
         throw new UnsupportedOperationException("no user views here");
      }
   }

   @Test
   void adminViewLogsInWithTokenLoginHandler() throws Exception {
      ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
      ExecutorService executor = Executors.newCachedThreadPool();
      Vc server = new Vc(appliance.ls().getVcByUuid(appliance.vcUuid), sts, scheduler, executor);
      try {
         server.start();
         // The admin view logs in as the solution user whose token the STS issues.
         assertEquals("hms-solution", server.getAdminView().getUsername());
      } finally {
         server.stop();
         scheduler.shutdownNow();
         executor.shutdownNow();
      }
   }

   /**
    * Any exception counts as not connected, so the polling loop below keeps trying while the
    * server comes back.
    */
   private static boolean connected(VcServerView view) {
      try {
         return view.ensureConnected();
      } catch (Exception e) {
         return false;
      }
   }

   @Test
   void stubsLogInAgainWhenTheSessionEndsAndConnectAgainWhenTheServerIsBack() throws Exception {
      ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
      ExecutorService executor = Executors.newCachedThreadPool();
      Vc server = new Vc(appliance.ls().getVcByUuid(appliance.vcUuid), sts, scheduler, executor);
      BlockingQueue<String> events = new LinkedBlockingQueue<>();
      try {
         server.start();
         VcServerView admin = server.getAdminView();
         // Each callback adds its event to the queue in arrival order for the loop below.
         admin.addMonitor(new ConnectionMonitor() {
            @Override public void onDisconnect(String id) { events.add("disconnect"); }
            @Override public void onConnect(String id) { events.add("connect"); }
            @Override public void onCertificateChange(String id) { events.add("certificate"); }
         });
         String session = admin.getSessionId();
         appliance.appliance.endSessions();
         assertTrue(admin.ensureConnected());
         // After the appliance ends all sessions, ensureConnected succeeds with a new session id,
         // so the handler logged in again.
         assertNotEquals(session, admin.getSessionId());

         appliance.appliance.stop();
         // Down: the call fails on its way, or, once the connection noticed, the context is unavailable.
         Exception down = assertThrows(Exception.class, admin::ensureConnected);
         assertTrue(down instanceof ConnectionException || down instanceof ContextUnavailableException, down.toString());
         appliance.appliance.start();
         // Monitors hear of both disconnects, then of a connect; the connection retries after 20 s.
         List<String> seen = new ArrayList<>();
         // Reads events until at least two disconnects have been seen and the latest is a connect.
         // Both "disconnect, disconnect, connect" and "disconnect, connect, disconnect, connect"
         // end the loop. While seen is empty the first test is true, so seen.get is never reached.
         // Each poll waits up to 60 s, and a timeout fails with the events so far.
         while (Collections.frequency(seen, "disconnect") < 2 || !"connect".equals(seen.get(seen.size() - 1))) {
            seen.add(Objects.requireNonNull(events.poll(60, TimeUnit.SECONDS), "events so far: " + seen));
         }
         // After the connect event, ensureConnected is polled every 500 ms for up to 60 s; the
         // final call is made directly, so a failure shows its own exception.
         long deadline = System.currentTimeMillis() + 60_000;
         while (!connected(admin) && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
         }
         assertTrue(admin.ensureConnected());
      } finally {
         server.stop();
         scheduler.shutdownNow();
         executor.shutdownNow();
      }
   }

   /** The I/O threads of async HTTP clients started since the given threads. */
   private static long newDispatchers(Set<Thread> before) {
      // Counts threads absent from the snapshot whose names start with "I/O dispatcher".
      return Thread.getAllStackTraces().keySet().stream()
            .filter(t -> !before.contains(t) && t.getName().startsWith("I/O dispatcher")).count();
   }

   @Test
   void versionNegotiationClosesItsHttpClientWhenTheVersionsAreNotFound() throws Exception {
      ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
      ExecutorService executor = Executors.newCachedThreadPool();
      try {
         Vc server = new Vc(appliance.ls().getVcByUuid(appliance.vcUuid), sts, scheduler, executor);
         // The real client context, taken from the Lookup Service entry.
         ClientCreationInfo vc = server.getClientContext().get();
         VcVmomiConnection connection = server.new VcConnection(null, null, LoggerFactory.getLogger("test.vc"), scheduler, executor);
         // The snapshot is taken just before negotiation, so only threads it starts are counted.
         Set<Thread> before = Thread.getAllStackTraces().keySet();
         // The versions URI points to /sdk/none.xml, so negotiation fails and its future completes
         // with ExecutionException.
         assertThrows(ExecutionException.class, () -> connection.negotiateVersion(new ClientCreationInfo(vc.getServerUri(),
               vc.getServerUri().resolve("/sdk/none.xml"), vc.getThumbprintVerifier(), vc.getCertificates())).get());
         // Waits up to 100 × 100 ms = 10 s for the dispatcher threads to end, since they may still
         // be stopping when the future fails.
         for (int i = 0; i < 100 && newDispatchers(before) > 0; i++) {
            Thread.sleep(100);
         }
         assertEquals(0, newDispatchers(before));
      } finally {
         scheduler.shutdownNow();
         executor.shutdownNow();
      }
   }
}
