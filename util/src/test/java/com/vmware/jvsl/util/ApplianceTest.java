package com.vmware.jvsl.util;

import com.vmware.jvsl.run.VcRunnable;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.Appliance;
import standin.Certificates;

/**
 * Starts the appliance stand-in for a test class: datacenter dc1 with datastore ds1, VMs vm-1 web
 * (vApp properties ip, dns, ip), vm-2 db, vm-3 worker in vApp app1 and vm-4 batch in vApp inner
 * within app1; accounts tester and operator.
 */
public abstract class ApplianceTest {
   protected static final String USER = "tester";
   protected static final String OPERATOR = "operator";
   private static final String PASS = "pass-" + System.nanoTime();
   private static Appliance appliance;

   @BeforeAll
   static void startAppliance() throws Exception {
      Properties settings = new Properties();
      settings.setProperty("accounts", USER + ":" + PASS + "," + OPERATOR + ":" + PASS);
      settings.setProperty("datacenter", "dc1");
      settings.setProperty("datastore", "ds1");
      settings.setProperty("vms", "web,db,app1/worker,app1/inner/batch");
      settings.setProperty("vappProperties", "web:ip+dns+ip");
      appliance = new Appliance(settings);
      appliance.start();
   }

   @AfterAll
   static void stopAppliance() {
      appliance.stop();
   }

   protected interface Body {
      void run(VcRunnable vc) throws Exception;
   }

   /** Logs the user in by password, trusting the appliance by its thumbprint, and runs the body. */
   protected static void withVc(String user, Body body) {
      VcRunnable.withVc(new VcRunnable("127.0.0.1", appliance.getPort(), user, PASS) {
         @Override
         protected HttpConfiguration createHttpConfiguration() {
            HttpConfiguration config = super.createHttpConfiguration();
            String expected = Certificates.thumbprint(appliance.getCertificate(), "SHA-1");
            config.setThumbprintVerifier(t -> expected.equalsIgnoreCase(t) ? ThumbprintVerifier.Result.MATCH
                  : ThumbprintVerifier.Result.MISMATCH);
            return config;
         }

         @Override
         protected void run() throws Exception {
            body.run(this);
         }
      });
   }

   protected static VirtualMachine vm(VcRunnable vc, String moId) {
      return vc.getClient().createStub(VirtualMachine.class, new MoRef(VirtualMachine.class, moId));
   }
}
