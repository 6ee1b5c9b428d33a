/*
 * Runs the tool's commands end to end against an appliance started fresh for each test, with an
 * admin account, one VM and a proxy HTTP port. Before each test the appliance certificate is
 * written to a PKCS12 trust store in a temporary folder, and the JVM's trust store properties are
 * pointed at it so the tool's TLS connection accepts the appliance. tool() calls ConfigTool.run
 * with the login options and the sample descriptor and captures standard output. The helpers below
 * read the appliance's objects directly through its /sdk endpoint to check the effect of each
 * command.
 */
package com.vmware.jvsl.cfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.jvsl.run.VcRunnable;
import com.vmware.vim.binding.vim.AuthorizationManager.Permission;
import com.vmware.vim.binding.vim.AuthorizationManager.Role;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ProxyService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Appliance;
import standin.Endpoint;
import standin.vc.AuthorizationManagerImpl;
import standin.vc.ExtensionManagerImpl;
import standin.vc.ProxyServiceImpl;
import standin.vc.VmImpl;

/**
 * The tool's commands on the sample, run through ConfigTool.run against the appliance started
 * in-process (VM vm-1 hms, which the sample names as managed; the proxy's HTTP port 8080), trusted
 * through the JDK's trust store as a user of the tool trusts it.
 */
class ConfigToolTest {
   private static final String KEY = "com.example.hms";
   /**
    * The password changes on every run because it is built from nanoTime.
    */
   private static final String PASS = "pass-" + System.nanoTime();
   private Appliance appliance;
   private Endpoint sdk;

   @BeforeEach
   void start(@TempDir Path dir) throws Exception {
      Properties settings = new Properties();
      settings.setProperty("accounts", "admin:" + PASS);
      settings.setProperty("vms", "hms");
      settings.setProperty("proxyHttpPort", "8080");
      appliance = new Appliance(settings);
      appliance.start();
      sdk = appliance.getEndpoint("/sdk");
      KeyStore trust = KeyStore.getInstance("PKCS12");
      // Loading with null creates an empty store, which then holds only the appliance certificate.
      trust.load(null, null);
      trust.setCertificateEntry("appliance", appliance.getCertificate());
      Path file = dir.resolve("trust.p12");
      try (OutputStream out = Files.newOutputStream(file)) {
         trust.store(out, "changeit".toCharArray());
      }
      // These are JVM-wide properties, so every later TLS connection in the same JVM trusts this
      // store.
      System.setProperty("javax.net.ssl.trustStore", file.toString());
      System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
   }

   @AfterEach
   void stop() {
      appliance.stop();
   }

   /** Runs the tool with the login options and the sample's file; the output is kept in out. */
   private int tool(ByteArrayOutputStream out, String command, String... options) {
      // Extra options are appended after these, so a test can repeat one, as the wrong-password
      // test does with --pass.
      String[] login = { command, "--host", "127.0.0.1", "--port", String.valueOf(appliance.getPort()), "--user", "admin",
            "--pass", PASS, "--file", "sample/extension.xml" };
      PrintStream stdout = System.out;
      // Only standard output is captured; errors still go to System.err.
      System.setOut(new PrintStream(out, true));
      try {
         return ConfigTool.run(Stream.concat(Arrays.stream(login), Arrays.stream(options)).toArray(String[]::new));
      } finally {
         System.setOut(stdout);
      }
   }

   private int tool(String command, String... options) {
      return tool(new ByteArrayOutputStream(), command, options);
   }

   private <T> T object(Class<T> type, String wsdlType, String moId) {
      // The lookup result is cast to the given class, so a wrong class throws ClassCastException.
      return type.cast(sdk.lookup(new ManagedObjectReference(wsdlType, moId)));
   }

   private Extension extension() {
      // Returns null when the extension is not registered, which the unregister and bad-line tests
      // check.
      return object(ExtensionManagerImpl.class, "ExtensionManager", "ExtensionManager").findExtension(KEY);
   }

   private Map<String, Integer> roles() {
      return Arrays.stream(object(AuthorizationManagerImpl.class, "AuthorizationManager", "AuthorizationManager").getRoleList())
            .collect(Collectors.toMap(Role::getName, Role::getRoleId));
   }

   private Map<String, ProxyService.EndpointSpec> proxies() {
      return object(ProxyServiceImpl.class, "ProxyService", "ProxyService").endpoints();
   }

   @Test
   void registerAddsExtensionRolesGroupPermissionsAndManagedVmsThenUpdates() {
      assertEquals(0, tool("register", "--locale", "sample/locale", "--domain", "example.com"));

      assertEquals(3, extension().getResourceList().length);
      Map<String, Integer> roles = roles();
      // Only group permissions on the root folder group-d1 are kept, keyed by principal with the
      // role id as value.
      Map<String, Integer> granted = Arrays.stream(object(AuthorizationManagerImpl.class, "AuthorizationManager",
            "AuthorizationManager").getPermissions(new ManagedObjectReference("Folder", "group-d1")))
            .filter(Permission::isGroup).collect(Collectors.toMap(Permission::getPrincipal, Permission::getRoleId));
      // Group principals are prefixed with the domain and a backslash.
      assertEquals(Map.of("example.com\\HmsAdministrators", roles.get("HmsAdmin"), "example.com\\HmsRemoteUsers",
            roles.get("HmsRemoteUser")), granted);
      assertEquals(KEY, object(VmImpl.class, "VirtualMachine", "vm-1").getManagedBy().getExtensionKey());
      assertTrue(proxies().containsKey("localhost:8444"));

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // A second register without --locale updates the existing extension: it prints the update
      // line, leaves no resources and keeps the roles unchanged.
      assertEquals(0, tool(out, "register"));
      assertTrue(out.toString().contains("INFO: Update done."));
      assertEquals(0, extension().getResourceList().length);
      assertEquals(roles, roles());
   }

   @Test
   void registerEndsWithTheResourceCodeOfABadLine(@TempDir Path dir) throws Exception {
      Files.createDirectory(dir.resolve("en"));
      // An unquoted value is a bad resource line, so register must end with status 3 and register
      // nothing.
      Files.writeString(dir.resolve("en").resolve(ResourceLoader.TASK_VMSG), "sync = unquoted\n");

      assertEquals(3, tool("register", "--locale", dir.toString()));
      assertNull(extension());
   }

   @Test
   void listPrintsTheRegisteredExtension() {
      assertEquals(0, tool("register"));
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      assertEquals(0, tool(out, "list"));

      assertTrue(out.toString().contains(KEY), out.toString());
      // list prints both the extension key and its server URL from the sample.
      assertTrue(out.toString().contains("https://localhost:8444/hms"), out.toString());
   }

   @Test
   void unregisterRemovesExtensionRolesAndProxyEndpoints() {
      assertEquals(0, tool("register"));

      assertEquals(0, tool("unregister"));

      assertNull(extension());
      // After unregister only the Admin role is left, and the only proxy endpoint is the existing
      // local one on 8089.
      assertEquals(Set.of("Admin"), roles().keySet());
      assertEquals(List.of("127.0.0.1:8089"), List.copyOf(proxies().keySet()));
   }

   @Test
   void unregisterKeepsRolesStillGrantedWhenAsked() {
      assertEquals(0, tool("register", "--domain", "example.com"));

      // Roles that are still granted through group permissions survive unregister when
      // --keepusedroles is true.
      assertEquals(0, tool("unregister", "--keepusedroles", "true"));

      assertNull(extension());
      assertTrue(roles().keySet().containsAll(List.of("HmsAdmin", "HmsRemoteUser")));
   }

   @Test
   void addProxyAndRemoveProxyBindAndUnbindTheServerUrl() {
      VcRunnable.withVc(new VcRunnable("127.0.0.1", appliance.getPort(), "admin", PASS) {
         @Override
         protected void run() throws Exception {
            ProxyService proxy = getClient().createStub(ProxyService.class, getInternalContent().getProxyService());
            String url = "Replication|https://[::1]:8444/hms";
            String ipv6 = "0000:0000:0000:0000:0000:0000:0000:0001";
            String proxied = "http://127.0.0.1:8080/|https://[" + ipv6 + "]:8444/hms";

            assertEquals(proxied, ProxyConfigurator.addProxy(proxy, "127.0.0.1", url));
            // A second add returns the same URL, so adding the same endpoint again changes
            // nothing.
            assertEquals(proxied, ProxyConfigurator.addProxy(proxy, "127.0.0.1", url));
            assertEquals(ipv6, ((ProxyService.RemoteTunnelSpec) proxies().get("[" + ipv6 + "]:8444")).getHostName());
            assertEquals(8089, ((ProxyService.LocalTunnelSpec) proxies().get("127.0.0.1:8089")).getPort());

            ProxyConfigurator.removeProxy(proxy, url);
            // Removing twice leaves only the local tunnel on 8089, so a second remove does
            // nothing.
            ProxyConfigurator.removeProxy(proxy, url);
            assertEquals(List.of("127.0.0.1:8089"), List.copyOf(proxies().keySet()));
         }
      });
   }

   @Test
   void wrongPasswordEndsWithAMessageAndNonZeroStatus() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The later --pass overrides the login one, and the failure message shows up on standard
      // output.
      assertNotEquals(0, tool(out, "list", "--pass", "wrong"));
      assertTrue(out.toString().contains("Wrong user name or password"), out.toString());
   }
}
