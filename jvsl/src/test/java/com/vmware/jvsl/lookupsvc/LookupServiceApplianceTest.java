/*
 * Runs the Lookup Service clients against one in-process appliance that also carries three HMS
 * registrations: hms0 is paired with VC_A, and hms1 and hms2 with VC_B. One test finds endpoints
 * through filters. Another exercises the adapter's with() for blocks that are anonymous, signed
 * with the wrong key, or failing. The last covers HMS queries and an authenticated update. The
 * appliance starts once in BeforeAll and stops in AfterAll, and its registrations file sits in the
 * static TempDir.
 */
package com.vmware.jvsl.lookupsvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.jvsl.TestAppliance;
import com.vmware.jvsl.lookupsvc.adapter.HmsLookupServiceAdapter;
import com.vmware.jvsl.lookupsvc.adapter.LookupServiceAdapter;
import com.vmware.jvsl.lookupsvc.adapter.LookupServiceBase;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.jvsl.util.SslUtil;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.client.exception.ConnectionException;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Certificates;

/** The Lookup Service clients against the appliance stand-in. */
class LookupServiceApplianceTest {
   private static final String VC_A = UUID.randomUUID().toString();
   private static final String VC_B = UUID.randomUUID().toString();
   /**
    * Index 0 belongs to VC_A, and indexes 1 and 2 belong to VC_B, as written in start.
    */
   private static final String[] HMS = { UUID.randomUUID().toString(), UUID.randomUUID().toString(),
         UUID.randomUUID().toString() };
   /**
    * The field is static so that the directory already exists when BeforeAll writes into it.
    */
   @TempDir
   static Path dir;
   private static TestAppliance appliance;

   @BeforeAll
   static void start() throws Exception {
      Path registrations = dir.resolve("registrations.properties");
      // Each string already holds several newline-separated properties, so the file gets four
      // lines per registration.
      Files.write(registrations, List.of(hms("hms0", HMS[0], VC_A), hms("hms1", HMS[1], VC_B), hms("hms2", HMS[2], VC_B)));
      appliance = new TestAppliance("registrations=" + registrations);
   }

   /**
    * Builds the properties of one registration under the prefix id. Its name comes from
    * mkHmsServiceName of the HMS and VC UUIDs, which the HMS queries later read back, and it has a
    * single endpoint entry ending in /hms/sdk.
    */
   private static String hms(String id, String hms, String vc) {
      return id + ".product=com.vmware.cis\n" + id + ".type=com.vmware.vr.vrms\n" + id + ".name="
            + HmsPlatformService.mkHmsServiceName(hms, vc) + "\n" + id + ".endpoint.1=vmomi com.vmware.vim.hms /hms/sdk";
   }

   @AfterAll
   static void stop() {
      appliance.stop();
   }

   @Test
   void findsEachServiceByTheEndpointItsFilterAsksFor() throws Exception {
      JvslLookupService ls = JvslLookupServiceFactory.getLookupService(appliance.lsUri(), appliance.thumbprint());

      assertEquals("/sts/STSService", ls.getStsEndpoint().getUri().getPath());
      assertEquals("/sso-adminserver/sdk", ls.getAdminEndpoint().getUri().getPath());
      PlatformService vc = ls.getVcByUuid(appliance.vcUuid);
      // The VC endpoint is the appliance's own /sdk on loopback and has the appliance certificate,
      // so its thumbprint equals the pinned one.
      assertEquals(URI.create("https://127.0.0.1:" + appliance.appliance.getPort() + "/sdk"), vc.getUri());
      assertEquals(appliance.thumbprint(), vc.getThumbprint());
      // findAllVcs returns only the appliance's VC. The three HMS registrations are not counted as
      // VCs.
      assertEquals(List.of(appliance.vcUuid), ls.findAllVcs().stream().map(PlatformService::getId).collect(Collectors.toList()));
      // A six-field criterion that names the site and the sms/pbm types reaches the /pbm/sdk
      // endpoint.
      assertEquals("/pbm/sdk", ls.findService(new LookupCriteria(appliance.site, null, "com.vmware.vim.sms", "sms", "https",
            "com.vmware.vim.pbm")).getUri().getPath());
      // Three different getters all resolve to endpoints with the path /api.
      assertEquals("/api", ls.getTokenExchangeServiceEndpoint().getUri().getPath());
      assertEquals("/api", ls.getServiceAccountManagementEndpoint().getUri().getPath());
      assertEquals("/api", ls.getVlcmEndpoint().getUri().getPath());
      assertEquals("/invsvc", ls.getInventoryServiceEndpoint().getUri().getPath());
      // Nothing matches "cs.identity" over http, so findService throws instead of returning null.
      assertThrows(ServiceLookupException.class, () -> ls.findService(new LookupCriteria(null, "cs.identity", "http")));

      // A thumbprint of an unrelated self-signed certificate makes the factory fail with
      // ConnectionException, because the served certificate does not match the pinned one.
      String other = SslUtil.calcThumbprint(Certificates.selfSigned("other").getCertificate(), SslUtil.SHA256);
      assertThrows(ConnectionException.class, () -> JvslLookupServiceFactory.getLookupService(appliance.lsUri(), other));
   }

   @Test
   void runsBlocksOnTheStubAndSetNeedsTheTokenKeySignature() throws Exception {
      // The adapter is built directly so the test can reach with() and findByServiceId.
      LookupServiceAdapter ls = new LookupServiceAdapter(URI.create(appliance.lsUri()), appliance.thumbprint());
      // hms0's current registration, turned into the SetSpec that the write attempts below send
      // back.
      ServiceRegistration.SetSpec spec = HmsLookupServiceAdapter.service2spec(ls.findByServiceId("hms0"));

      // A plain LsRunnable gets the registration stub for reading, and with() returns the block's
      // result.
      assertEquals(appliance.site, ls.with(new LookupServiceBase.LsRunnable<String, ServiceRegistration>() {
         @Override
         public String run(ServiceRegistration svc) {
            return svc.getSiteId();
         }
      }));
      // The same stub refuses an unauthenticated set with SecurityError, and the error reaches the
      // caller without being wrapped.
      assertThrows(SecurityError.class, () -> ls.with(new LookupServiceBase.LsRunnable<Void, ServiceRegistration>() {
         @Override
         public Void run(ServiceRegistration svc) {
            svc.set("hms0", spec);
            return null;
         }
      }));
      HokStsService sts = appliance.hok("hms");
      HokStsService other = appliance.hok("other");
      // The token belongs to the "hms" solution but the signature uses the "other" solution's key.
      // Because they do not match, the server rejects the call.
      assertThrows(SecurityError.class, () -> ls.with(
            new LookupServiceBase.AuthenticatedLsRunnable<Void, ServiceRegistration>(other.getPrivateKey(), sts.getToken()) {
               @Override
               public Void run(ServiceRegistration svc) {
                  svc.set("hms0", spec);
                  return null;
               }
            }));
      IOException failure = new IOException("block failed");
      // A checked exception thrown by the block comes back wrapped in ServiceLookupException, with
      // the same instance as its cause, whereas the SecurityError above was not wrapped.
      assertSame(failure, assertThrows(ServiceLookupException.class, () -> ls.with(
            new LookupServiceBase.LsRunnable<Void, ServiceRegistration>() {
               @Override
               public Void run(ServiceRegistration svc) throws IOException {
                  throw failure;
               }
            })).getCause());
   }

   @Test
   void findsHmsRegistrationsByVcAndHmsUuidAndUpdatesOne() throws Exception {
      HmsLookupService ls = HmsLookupServiceFactory.getLookupService(appliance.lsUri(), appliance.thumbprint());

      assertEquals(3, ls.findHmsRegistrations().size());
      // The VC_B UUID in upper case still finds both of its registrations, so the match ignores
      // case.
      assertEquals(Set.of(HMS[1], HMS[2]), ls.findHmsRegistrationsByVcUuid(VC_B.toUpperCase()).stream()
            .map(HmsPlatformService::getHmsUuid).collect(Collectors.toSet()));
      assertEquals(HMS[0], ls.findHmsRegistrationByVcUuid(VC_A).getHmsUuid());
      // The singular lookup needs exactly one match, and VC_B has two.
      assertThrows(ServiceLookupException.class, () -> ls.findHmsRegistrationByVcUuid(VC_B));
      assertEquals(VC_B, ls.findHmsByUuid(HMS[2]).getVcUuid());
      // A VC UUID given as an HMS UUID matches nothing and throws.
      assertThrows(ServiceLookupException.class, () -> ls.findHmsByUuid(VC_A));

      // The cast holds because the factory hands out the adapter itself.
      HmsLookupServiceAdapter adapter = (HmsLookupServiceAdapter) ls;
      ServiceRegistration.Info info = adapter.findByServiceId("hms1");
      info.setServiceVersion("2.0");
      HokStsService sts = appliance.hok("hms");
      // The update is signed with the key that the "hms" token is bound to, so it is accepted
      // where the anonymous set was refused, and the new version reads back.
      adapter.updateService(sts.getPrivateKey(), sts.getToken(), info);
      assertEquals("2.0", adapter.findByServiceId("hms1").getServiceVersion());
   }
}
