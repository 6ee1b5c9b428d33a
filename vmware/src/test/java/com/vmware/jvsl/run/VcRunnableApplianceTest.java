/*
 * Starts an in-process Appliance on a free port with one account and tests the client closures
 * against it. VlsiRunnable.withClient connects and then shuts its client down. VcRunnable.withVc
 * logs in by password or by extension certificate and logs out afterwards. SslUtil reads the
 * server certificate. Each closure trusts the appliance only through its certificate's SHA-1
 * thumbprint, and both failure tests check that no usable client is left.
 */
package com.vmware.jvsl.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.vmware.jvsl.util.ArgParser;
import com.vmware.jvsl.util.SslUtil;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Appliance;
import standin.Certificates;

/** VlsiRunnable, VcRunnable and SslUtil against the appliance stand-in, started in-process. */
class VcRunnableApplianceTest {
   /**
    * Together with PASS, this forms the single account the appliance is given in start.
    */
   private static final String USER = "tester";
   /**
    * nanoTime makes the password differ from run to run; the wrong-password test appends x to it.
    */
   private static final String PASS = "pass-" + System.nanoTime();
   /**
    * Shared by all tests: started once before them and stopped once after.
    */
   private static Appliance appliance;

   @BeforeAll
   static void start() throws Exception {
      Properties settings = new Properties();
      // Port 0 lets the system pick a free port; tests read the real one from getPort.
      settings.setProperty("port", "0");
      // Accounts are given as user:password, here just one.
      settings.setProperty("accounts", USER + ":" + PASS);
      appliance = new Appliance(settings);
      appliance.start();
   }

   @AfterAll
   static void stop() {
      appliance.stop();
   }

   /** Trusts the appliance by the thumbprint it printed, as a program told it would. */
   static HttpConfiguration trusting(HttpConfiguration config) {
      // The expected thumbprint is computed locally from the appliance certificate; the verifier
      // compares it with the presented one without regard to case, and any other value gives
      // MISMATCH.
      String expected = Certificates.thumbprint(appliance.getCertificate(), "SHA-1");
      config.setThumbprintVerifier(t -> expected.equalsIgnoreCase(t) ? ThumbprintVerifier.Result.MATCH
            : ThumbprintVerifier.Result.MISMATCH);
      return config;
   }

   /**
    * Base for VcRunnable closures here: it targets the appliance on loopback and adds thumbprint
    * trust to the configuration that VcRunnable builds.
    */
   abstract static class Vc extends VcRunnable {
      Vc(String user, String pass) {
         super("127.0.0.1", appliance.getPort(), user, pass);
      }

      /**
       * Takes parsed command-line options instead of host, port, user and password.
       */
      Vc(Map<String, String> args) {
         super(args);
      }

      @Override
      protected HttpConfiguration createHttpConfiguration() {
         return trusting(super.createHttpConfiguration());
      }
   }

   /** A shut-down client fails a call before sending it. */
   static void assertShutDown(Client client) {
      // The stub is made from the bare id SessionManager, so no earlier call is needed to look it
      // up.
      SessionManager sm = client.createStub(SessionManager.class, "SessionManager");
      assertThrows(ConnectionException.class, () -> sm.loginByToken(null));
   }

   static boolean active(SessionManager sm, UserSession session) throws Exception {
      // BlockingFuture receives the asynchronous reply, and get blocks until it arrives, so the
      // method returns a plain boolean.
      BlockingFuture<Boolean> active = new BlockingFuture<>();
      sm.sessionIsActive(session.getKey(), session.getUserName(), active);
      return active.get();
   }

   @Test
   void withClientCallsThroughStubAndShutsClientDown() {
      AtomicReference<ServiceInstanceContent> content = new AtomicReference<>();
      // Connects by full URI to the /sdk path rather than by host and port.
      VlsiRunnable closure = new VlsiRunnable(URI.create("https://127.0.0.1:" + appliance.getPort() + "/sdk")) {
         @Override
         protected HttpConfiguration createHttpConfiguration() {
            return trusting(super.createHttpConfiguration());
         }

         @Override
         protected void run() throws Exception {
            BlockingFuture<ServiceInstanceContent> f = new BlockingFuture<>();
            createStub(ServiceInstance.class, "ServiceInstance").getContent(f);
            content.set(f.get());
         }
      };
      // run returns nothing, so the fetched content leaves the closure through the
      // AtomicReference.
      VlsiRunnable.withClient(closure);
      // A session manager reference of the right type shows that a real round trip took place.
      assertEquals("SessionManager", content.get().getSessionManager().getType());
      assertShutDown(closure.getClient());
   }

   @Test
   void withClientReportsFailedConnect() {
      // Returning String.class from getVersion should make withClient fail with
      // IllegalArgumentException; fail in run catches the closure running anyway.
      VlsiRunnable closure = new VlsiRunnable("127.0.0.1", appliance.getPort()) {
         @Override
         protected Class<?> getVersion() {
            return String.class;
         }

         @Override
         protected void run() {
            fail("ran without a client");
         }
      };
      assertThrows(IllegalArgumentException.class, () -> VlsiRunnable.withClient(closure));
      // No client was kept, so a failed connect leaves nothing to shut down.
      assertNull(closure.getClient());
   }

   @Test
   void withVcLogsInByPasswordAndLogsOutAfterwards() {
      VcRunnable.withVc(new Vc(USER, PASS) {
         @Override
         protected void run() throws Exception {
            assertNotNull(getInternalContent());
            assertEquals(USER, getSession().getUserName());
            AtomicReference<UserSession> inner = new AtomicReference<>();
            // The nested withVc, with the same account, opens its own session while the outer one
            // stays open.
            withVc(new Vc(USER, PASS) {
               @Override
               protected void run() {
                  inner.set(getSession());
               }
            });
            SessionManager sm = getClient().createStub(SessionManager.class, getContent().getSessionManager());
            // The inner session is gone once its withVc has returned, while the outer one is still
            // active, so logout ends only the closure's own session.
            assertFalse(active(sm, inner.get()));
            assertTrue(active(sm, getSession()));
         }
      });
   }

   @Test
   void wrongPasswordFailsWithInvalidLoginAndShutsClientDown() {
      VcRunnable closure = new Vc(USER, PASS + "x") {
         @Override
         protected void run() {
            fail("ran without a session");
         }
      };
      // The InvalidLogin fault sits two causes down from the exception withVc throws.
      RuntimeException e = assertThrows(RuntimeException.class, () -> VcRunnable.withVc(closure));
      assertInstanceOf(InvalidLogin.class, e.getCause().getCause());
      // The client is shut down even though login failed.
      assertShutDown(closure.getClient());
   }

   @Test
   void withVcLogsInByExtensionCertificateFromParsedOptions(@TempDir Path dir) throws Exception {
      // Builds a self-signed key and stores it in a JKS file with separate store and key
      // passwords. An extension is then registered with that certificate's thumbprint, and the
      // last step logs in as that extension.
      KeyStore.PrivateKeyEntry key = Certificates.selfSigned("extension");
      KeyStore store = KeyStore.getInstance("JKS");
      // Loading with nulls creates an empty keystore, which must happen before setKeyEntry.
      store.load(null, null);
      store.setKeyEntry("ext", key.getPrivateKey(), "keyPass".toCharArray(), key.getCertificateChain());
      Path file = dir.resolve("ext.jks");
      try (OutputStream out = Files.newOutputStream(file)) {
         store.store(out, "storePass".toCharArray());
      }
      // Registered below as the extension's server thumbprint; the later certificate login is
      // expected to be checked against it.
      String thumbprint = SslUtil.calcThumbprint(key.getCertificate(), SslUtil.SHA256);
      // Registration runs in a password session.
      VcRunnable.withVc(new Vc(USER, PASS) {
         @Override
         protected void run() throws Exception {
            Extension.ServerInfo server = new Extension.ServerInfo();
            server.setServerThumbprint(thumbprint);
            Extension extension = new Extension();
            extension.setKey("com.example.ext");
            extension.setServer(new Extension.ServerInfo[] { server });
            BlockingFuture<Void> registered = new BlockingFuture<>();
            getClient().createStub(ExtensionManager.class, getContent().getExtensionManager())
                  .registerExtension(extension, registered);
            registered.get();
         }
      });

      // Options as on a command line: host, port, extension key, keystore path, store and key
      // passwords, alias and type, with no user or password.
      Map<String, String> args = new ArgParser(new String[] { "--host", "127.0.0.1", "--port",
            String.valueOf(appliance.getPort()), "--extKey", "com.example.ext", "--keystore", file.toString(),
            "--keystore-pass", "storePass", "--keyPass", "keyPass", "--keystoreAlias", "ext", "--keystoreType", "JKS" })
            .getArgs();
      AtomicReference<String> user = new AtomicReference<>();
      VcRunnable.withVc(new Vc(args) {
         @Override
         protected void run() {
            user.set(getSession().getUserName());
         }
      });
      // The session user is the extension key, which shows the certificate login was used rather
      // than a password.
      assertEquals("com.example.ext", user.get());
   }

   @Test
   void getServerCertGivesTheApplianceCertificate() throws Exception {
      // The first entry of the chain the appliance presents must be its own certificate, compared
      // by SHA-256 thumbprint.
      X509Certificate[] chain = SslUtil.getServerCert("127.0.0.1", appliance.getPort());
      assertEquals(Certificates.thumbprint(appliance.getCertificate(), "SHA-256"),
            SslUtil.calcThumbprint(chain[0], SslUtil.SHA256));
   }
}
