package com.vmware.jvsl;

import com.vmware.jvsl.lookupsvc.JvslLookupService;
import com.vmware.jvsl.lookupsvc.JvslLookupServiceFactory;
import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.jvsl.sso.AbstractHokStsService;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.UUID;

import standin.Appliance;
import standin.Certificates;

/** The appliance stand-in started in-process, and what a program is told about it. */
public final class TestAppliance {
   public static final String USER = "administrator@vsphere.local";
   public static final String PASS = "pass-" + System.nanoTime();
   public final String site = "site-" + UUID.randomUUID();
   public final String vcUuid = UUID.randomUUID().toString();
   public final Appliance appliance;

   /** @param settings further name=value settings */
   public TestAppliance(String... settings) throws Exception {
      Properties p = new Properties();
      p.setProperty("accounts", USER + ":" + PASS);
      p.setProperty("site", site);
      p.setProperty("vcUuid", vcUuid);
      for (String setting : settings) {
         p.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
      }
      appliance = new Appliance(p);
      appliance.start();
   }

   public void stop() {
      appliance.stop();
   }

   public String lsUri() {
      return "https://127.0.0.1:" + appliance.getPort() + "/lookupservice/sdk";
   }

   public String thumbprint() {
      return Certificates.thumbprint(appliance.getCertificate(), "SHA-256");
   }

   public JvslLookupService ls() {
      return JvslLookupServiceFactory.getLookupService(lsUri(), thumbprint());
   }

   /** A holder-of-key service for a new key pair whose certificate names the solution. */
   public AbstractHokStsService hok(String solution) throws Exception {
      PlatformService sts = ls().getStsEndpoint();
      KeyStore.PrivateKeyEntry key = Certificates.selfSigned(solution);
      return AbstractHokStsService.createHokStsService(sts, sts.getCerts(), (X509Certificate) key.getCertificate(),
            key.getPrivateKey());
   }
}
