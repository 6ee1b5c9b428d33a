/*
 * Starts an in-process Appliance with an administrator account, a random site name and a random VC
 * UUID. It gives tests the Lookup Service URL and pinned thumbprint, bearer tokens and
 * holder-of-key STS services. Each instance has its own site and vcUuid, while USER and PASS are
 * static and shared by every instance in the JVM. hok registers each solution user in SSO the
 * first time it is asked for and caches the result by name, so later calls reuse the same key
 * pair.
 */
package com.vmware.jvsl;

import com.vmware.jvsl.lookupsvc.JvslLookupService;
import com.vmware.jvsl.lookupsvc.JvslLookupServiceFactory;
import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.jvsl.sso.AbstractHokStsService;
import com.vmware.jvsl.sso.BearerStsService;
import com.vmware.jvsl.sso.SolutionUserRegistrationSpec;
import com.vmware.jvsl.sso.SsoAdminService;
import com.vmware.vim.sso.client.SamlToken;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import standin.Appliance;
import standin.Certificates;

/** The appliance stand-in started in-process, and what a program is told about it. */
public final class TestAppliance {
   public static final String USER = "administrator@vsphere.local";
   /**
    * Set once when the class loads, so every TestAppliance in one JVM shares this password.
    */
   public static final String PASS = "pass-" + System.nanoTime();
   public final String site = "site-" + UUID.randomUUID();
   public final String vcUuid = UUID.randomUUID().toString();
   public final Appliance appliance;
   private final Map<String, AbstractHokStsService> solutions = new HashMap<>();

   /** @param settings further name=value settings */
   public TestAppliance(String... settings) throws Exception {
      Properties p = new Properties();
      p.setProperty("accounts", USER + ":" + PASS);
      p.setProperty("site", site);
      p.setProperty("vcUuid", vcUuid);
      for (String setting : settings) {
         // Splits at the first '=', so a value may itself contain '=':
         // "registrations=/tmp/r.properties" gives key "registrations" and value
         // "/tmp/r.properties". A setting with no '=' makes indexOf return -1, and substring then
         // throws. Settings come after the defaults, so they can replace site, vcUuid or accounts.
         p.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
      }
      appliance = new Appliance(p);
      appliance.start();
   }

   public void stop() {
      appliance.stop();
   }

   public String lsUri() {
      // Loopback address and the port the started appliance reports.
      return "https://127.0.0.1:" + appliance.getPort() + "/lookupservice/sdk";
   }

   public String thumbprint() {
      // The SHA-256 thumbprint of the appliance certificate, in the form the Lookup Service
      // factory pins.
      return Certificates.thumbprint(appliance.getCertificate(), "SHA-256");
   }

   public JvslLookupService ls() {
      // A new Lookup Service client on every call.
      return JvslLookupServiceFactory.getLookupService(lsUri(), thumbprint());
   }

   /** A bearer token of the administrator USER. */
   public SamlToken adminToken() {
      PlatformService sts = ls().getStsEndpoint();
      // Looks up the STS endpoint again on every call and trusts the certificates the Lookup
      // Service reports for it.
      return new BearerStsService(sts, sts.getCerts()).getToken(USER, PASS);
   }

   /**
    * A holder-of-key service for the solution user of the name; on first use, the solution user is
    * registered in SSO with a new key pair whose certificate names it.
    */
   public synchronized AbstractHokStsService hok(String solution) throws Exception {
      // The method is synchronized and the map is checked first, so concurrent callers register
      // each solution user only once. Later calls return the cached service with its existing key.
      if (!solutions.containsKey(solution)) {
         PlatformService sts = ls().getStsEndpoint();
         KeyStore.PrivateKeyEntry key = Certificates.selfSigned(solution);
         X509Certificate cert = (X509Certificate) key.getCertificate();
         // Registration goes through the SSO admin endpoint with a fresh administrator token, and
         // the solution name fills both name slots of the spec.
         new SsoAdminService(ls().getAdminEndpoint()).createSolutionUser(adminToken(),
               new SolutionUserRegistrationSpec(USER, PASS, cert, solution, solution));
         // The holder-of-key service pairs the STS with the new certificate and private key, so
         // tokens it obtains are bound to that key.
         solutions.put(solution, AbstractHokStsService.createHokStsService(sts, sts.getCerts(), cert, key.getPrivateKey()));
      }
      return solutions.get(solution);
   }
}
