/* Stand-in for the servers this project talks to (no vendor code): the one appliance process. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.vim.vmomi.client.http.impl.Wire;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import standin.lookup.ServiceRegistrationImpl;
import standin.sso.Directory;
import standin.sso.SsoAdmin;
import standin.pbm.Pbm;
import standin.sts.Sts;
import standin.vc.Inventory;
import standin.vapi.Vapi;
import standin.vc.Vc;

/**
 * Stands in for the VC server and the other servers this project talks to, in one process, over
 * HTTPS on 127.0.0.1 with a self-signed certificate made at start. Settings (main takes them as
 * name=value arguments):
 * <ul>
 * <li>port: the port to listen on; 0 (the default) takes any free one;</li>
 * <li>pem: a file to write the certificate to, as PEM;</li>
 * <li>accounts: the users that may log in, as user:password[,user:password...];</li>
 * <li>site, node, vcUuid, registrations: what the Lookup Service lists (see ServiceRegistrationImpl);</li>
 * <li>datacenter, datastore, vms, vappProperties, taskMillis: the VC's inventory (see vc.Inventory);</li>
 * <li>domain, expired: SSO's domain, and the users whose password has expired (see Directory);</li>
 * <li>pbmOwner: the solution user of PBM, as its registration names it (see Pbm);</li>
 * <li>version, proxyHttpPort: the VC's About version and its proxy's HTTP port (see vc.Vc.configure).</li>
 * </ul>
 * A call (a Wire.Call POSTed by the SDK stand-in's client) goes to the Endpoint of its target's
 * path; a target with no path is /sdk, as through the VC's SDK tunnel.
 */
public class Appliance {
   public static final String VERSIONS_PATH = "/sdk/vimServiceVersions.xml";
   private final Properties settings;
   private final Map<String, Endpoint> endpoints = new HashMap<>();
   private HttpsServer server;
   private ExecutorService threads;
   private X509Certificate certificate;
   private SSLContext tls;
   private int port;

   public Appliance(Properties settings) {
      this.settings = settings;
   }

   /** Starts; after a stop, starts again on the same port with the same certificate and state. */
   public synchronized void start() throws Exception {
      if (tls != null) {
         listen(port);
         return;
      }
      KeyStore.PrivateKeyEntry key = Certificates.selfSigned("127.0.0.1");
      certificate = (X509Certificate) key.getCertificate();
      char[] password = UUID.randomUUID().toString().toCharArray();
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(null, null);
      store.setKeyEntry("appliance", key.getPrivateKey(), password, key.getCertificateChain());
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(store, password);
      tls = SSLContext.getInstance("TLS");
      tls.init(keys.getKeyManagers(), new TrustManager[] { new AnyClient() }, null);

      Map<String, String> accounts = accounts(settings.getProperty("accounts", ""));
      Sts sts = new Sts(key.getPrivateKey(), certificate, new Directory(settings, accounts));
      endpoints.put("/sdk", Vc.create(accounts, sts));
      endpoints.put(Sts.PATH, sts.getEndpoint());
      Inventory.create(endpoints.get("/sdk"), settings, sts.getDirectory());
      endpoints.put(SsoAdmin.PATH, new SsoAdmin(sts, certificate).getEndpoint());
      endpoints.put(Vapi.PATH, new Vapi(sts).getEndpoint());
      Vc.configure(endpoints.get("/sdk"), settings);

      listen(Integer.parseInt(settings.getProperty("port", "0")));
      endpoints.put(ServiceRegistrationImpl.PATH,
            ServiceRegistrationImpl.create(settings, URI.create("https://127.0.0.1:" + getPort()), certificate, sts));
      endpoints.put(Pbm.PATH, Pbm.create(endpoints.get("/sdk"), certificate, Pbm.owner(settings)));

      System.out.println("Appliance at https://127.0.0.1:" + getPort());
      System.out.println("SHA-1 thumbprint:   " + Certificates.thumbprint(certificate, "SHA-1"));
      System.out.println("SHA-256 thumbprint: " + Certificates.thumbprint(certificate, "SHA-256"));
      String pem = settings.getProperty("pem");
      if (pem != null) {
         Files.write(Paths.get(pem), Certificates.pem(certificate).getBytes(StandardCharsets.US_ASCII));
         System.out.println("Certificate written to " + pem);
      }
   }

   public synchronized void stop() {
      if (server != null) {
         server.stop(0);
         threads.shutdownNow();
         server = null;
      }
   }

   private void listen(int at) throws IOException {
      server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), at), 0);
      port = server.getAddress().getPort();
      server.setHttpsConfigurator(new HttpsConfigurator(tls) {
         @Override
         public void configure(HttpsParameters params) {
            SSLParameters ssl = tls.getDefaultSSLParameters();
            ssl.setWantClientAuth(true);
            params.setSSLParameters(ssl);
         }
      });
      server.createContext("/", this::handle);
      threads = Executors.newCachedThreadPool();
      server.setExecutor(threads);
      server.start();
   }

   public int getPort() {
      return port;
   }

   /** Ends the sessions of every service, so the next call of a client that had one is refused. */
   public void endSessions() {
      endpoints.values().forEach(Endpoint::endSessions);
   }

   public X509Certificate getCertificate() {
      return certificate;
   }

   /** The service at the path (such as /sdk), or null. */
   public Endpoint getEndpoint(String path) {
      return endpoints.get(path);
   }

   private static Map<String, String> accounts(String setting) {
      Map<String, String> accounts = new HashMap<>();
      for (String account : setting.split(",")) {
         int colon = account.indexOf(':');
         if (colon > 0) {
            accounts.put(account.substring(0, colon).trim(), account.substring(colon + 1));
         }
      }
      return accounts;
   }

   private void handle(HttpExchange exchange) throws IOException {
      try {
         String method = exchange.getRequestMethod();
         if ("GET".equals(method) && VERSIONS_PATH.equals(exchange.getRequestURI().getPath())) {
            reply(exchange, 200, "text/xml", versionsXml());
            return;
         }
         if (!"POST".equals(method)) {
            reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII));
            return;
         }
         byte[] body = exchange.getRequestBody().readAllBytes();
         Wire.Call call = (Wire.Call) Wire.read(new ByteArrayInputStream(body));
         String path = call.target == null || call.target.getPath() == null || call.target.getPath().isEmpty() ? "/sdk"
               : call.target.getPath();
         Endpoint endpoint = endpoints.get(path);
         if (endpoint == null) {
            reply(exchange, 404, "text/plain", ("No service at " + path).getBytes(StandardCharsets.UTF_8));
            return;
         }
         String signature = exchange.getRequestHeaders().getFirst(Wire.SIGNATURE);
         Wire.Reply answer = endpoint.serve(call, body, clientCertificates((HttpsExchange) exchange),
               signature == null ? null : Base64.getDecoder().decode(signature));
         reply(exchange, 200, "application/x-java-serialized-object", Wire.write(answer));
      } catch (Exception e) {
         reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
      } finally {
         exchange.close();
      }
   }

   private static X509Certificate[] clientCertificates(HttpsExchange exchange) {
      try {
         Certificate[] chain = exchange.getSSLSession().getPeerCertificates();
         return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
      } catch (SSLPeerUnverifiedException e) {
         return null;
      }
   }

   private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(body);
      }
   }

   /** Each namespace the SDK stand-in knows (as urn:name), with its newest version and the ones before in it, newest first. */
   static byte[] versionsXml() {
      Map<String, VmodlVersion> newest = new LinkedHashMap<>();
      for (VmodlVersion v : VmodlVersionMap.Factory.getVmodlVersionMap().getAllVersions()) {
         newest.merge(v.getNamespace(), v, (a, b) -> b.getParentVersion().size() > a.getParentVersion().size() ? b : a);
      }
      StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<namespaces>\n");
      for (VmodlVersion v : newest.values()) {
         xml.append(" <namespace>\n  <name>urn:").append(v.getNamespace()).append("</name>\n  <version>")
               .append(v.getVersionId()).append("</version>\n  <priorVersions>\n");
         for (VmodlVersion prior : v.getParentVersion()) {
            if (prior.getNamespace().equals(v.getNamespace())) {
               xml.append("   <version>").append(prior.getVersionId()).append("</version>\n");
            }
         }
         xml.append("  </priorVersions>\n </namespace>\n");
      }
      return xml.append("</namespaces>\n").toString().getBytes(StandardCharsets.UTF_8);
   }

   /** Any client certificate is taken; a login that relies on one checks its thumbprint. */
   private static final class AnyClient implements X509TrustManager {
      @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
      @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
      @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
   }

   /** Settings as name=value arguments (see the class comment); runs until the process is ended. */
   public static void main(String[] args) throws Exception {
      Properties settings = new Properties();
      for (String arg : args) {
         int eq = arg.indexOf('=');
         if (eq <= 0) {
            throw new IllegalArgumentException("A setting is name=value, not " + arg);
         }
         settings.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
      }
      Appliance appliance = new Appliance(settings);
      appliance.start();
      Runtime.getRuntime().addShutdownHook(new Thread(appliance::stop));
      Thread.currentThread().join();
   }
}
