/*
 * Exercises SsoAdminService against one test appliance that all tests share, started once with the
 * admin account and a second local user. The tests compare the signing certificates with the
 * appliance certificate. They register a solution user with an admin token and check that it then
 * gets holder-of-key tokens and an admin permission on the VC root folder. They delete a solution
 * user and a local principal and check that each loses access. They also check that
 * VcRunnable.with opens a VC session with a bearer token and refuses an unsigned holder-of-key
 * token.
 */
package com.vmware.jvsl.sso;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.jvsl.TestAppliance;
import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vim.AuthorizationManager.Permission;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Certificates;
import standin.vc.AuthorizationManagerImpl;

/** SSO admin work against the appliance: signing certificates, solution users, principals, and VC blocks run with a token. */
class SsoAdminApplianceTest {
   /**
    * Only deletedLocalPrincipalCanNoLongerSignIn uses this user, and that test deletes it from the
    * shared appliance.
    */
   private static final String USER2 = "jdoe@vsphere.local";
   private static TestAppliance appliance;
   private static PlatformService sts;
   private static SsoAdminService admin;

   @BeforeAll
   static void start() throws Exception {
      // Accounts are given as comma-separated name:password pairs.
      appliance = new TestAppliance("accounts=" + TestAppliance.USER + ":" + TestAppliance.PASS + "," + USER2 + ":jdoe-pass");
      sts = appliance.ls().getStsEndpoint();
      admin = new SsoAdminService(appliance.ls().getAdminEndpoint());
   }

   @AfterAll
   static void stop() {
      appliance.stop();
   }

   /** Runs VcRunnable.with on the appliance's VC with the token; gives the content and the VC's time, read in the session. */
   private static ServiceInstanceContent withVc(SamlToken token) {
      // Keeps the content passed to the callback so it can be returned after the session block
      // ends.
      AtomicReference<ServiceInstanceContent> content = new AtomicReference<>();
      SsoAdminService.VcRunnable.with("127.0.0.1", appliance.appliance.getPort(), appliance.thumbprint(), token,
            new SsoAdminService.VcRunnable() {
               @Override
               public void run(Client conn, ServiceInstanceContent c) {
                  // Calling currentTime on the ServiceInstance shows that the session can make a
                  // real call, not only that content came back.
                  Calendar now = conn.createStub(ServiceInstance.class, new MoRef(ServiceInstance.class, "ServiceInstance"))
                        .currentTime();
                  assertNotNull(now);
                  content.set(c);
               }
            });
      return content.get();
   }

   @Test
   void signingCertificatesAreTheStsCertificate() {
      assertArrayEquals(new X509Certificate[] { appliance.appliance.getCertificate() }, admin.getSigningCerts());
   }

   @Test
   void registeredSolutionUserGetsHolderOfKeyTokensAndAdminPermissionOnTheVcRootFolder() throws Exception {
      KeyStore.PrivateKeyEntry key = Certificates.selfSigned("vr-solution");
      X509Certificate cert = (X509Certificate) key.getCertificate();
      HokStsService hok = AbstractHokStsService.createHokStsService(sts, sts.getCerts(), cert, key.getPrivateKey());
      // Before registration the STS doesn't know this certificate, so a token request fails.
      assertThrows(SsoException.class, hok::getToken);

      SamlToken adminToken = appliance.adminToken();
      // Registration uses the admin token together with the admin name and password, and names the
      // VC where the permission is granted.
      admin.createSolutionUser(adminToken, new SolutionUserRegistrationSpec(TestAppliance.USER, TestAppliance.PASS, cert,
            "vr-solution", "replication", new SolutionUserRegistrationSpec.Vc("127.0.0.1", appliance.appliance.getPort(),
                  appliance.thumbprint())));
      assertEquals("vr-solution", hok.getToken().getSubject());
      ServiceInstanceContent content = withVc(adminToken);
      // Reads the permissions straight from the object behind the appliance's /sdk endpoint, by
      // casting the looked-up authorization manager to its implementation class.
      Permission[] permissions = ((AuthorizationManagerImpl) appliance.appliance.getEndpoint("/sdk")
            .lookup(content.getAuthorizationManager())).getPermissions(content.getRootFolder());
      assertEquals(1, permissions.length);
      // The principal is the solution name, prefixed by the vsphere.local domain and a backslash.
      assertEquals("vsphere.local\\vr-solution", permissions[0].getPrincipal());
      assertEquals(SsoAdminService.ADMIN_ROLE_ID, permissions[0].getRoleId());
      assertTrue(permissions[0].isPropagate());
   }

   @Test
   void solutionUserDeletesItselfAndThenGetsNoTokens() throws Exception {
      HokStsService hok = appliance.hok("leaving-solution");
      SamlToken token = hok.getToken();

      // The solution user deletes itself with its own holder-of-key service. Afterwards both new
      // tokens and renewal of the earlier token fail.
      admin.deleteSolutionUser(hok);
      assertThrows(SsoException.class, hok::getToken);
      assertThrows(SsoException.class, () -> hok.renewToken(token, 600));
   }

   @Test
   void deletedLocalPrincipalCanNoLongerSignIn() {
      BearerStsService bearer = new BearerStsService(sts, sts.getCerts());
      // This sign-in succeeds first, so the later failure can come only from the deletion.
      bearer.getToken(USER2, "jdoe-pass");

      // The principal is deleted by its bare name, without the @vsphere.local domain.
      admin.deleteLocalPrincipal("jdoe", appliance.adminToken());
      assertThrows(SsoException.class, () -> bearer.getToken(USER2, "jdoe-pass"));
   }

   @Test
   void vcBlockRunsInASessionOfTheBearerTokenAndNotWithAnUnsignedHolderOfKeyToken() throws Exception {
      assertNotNull(withVc(appliance.adminToken()).getRootFolder());

      SamlToken hokToken = appliance.hok("vc-solution").getToken();
      // The SsoException must wrap the VC's InvalidLogin fault, which shows the login reached VC
      // and was refused there.
      assertInstanceOf(InvalidLogin.class, assertThrows(SsoException.class, () -> withVc(hokToken)).getCause());
   }
}
