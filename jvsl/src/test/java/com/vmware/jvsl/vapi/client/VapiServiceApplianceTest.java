/*
 * Checks VapiService against the service-account management endpoint of one shared test appliance,
 * using the password-change call as the authenticated operation. Each change returns a new
 * password, which is written back to the static password field. Whichever test runs second
 * therefore uses the value the first one left. The first test follows the login from the initial
 * user-password security context to a session context, and back again on logout. The second test
 * logs in with a bearer token and with a holder-of-key token.
 */
package com.vmware.jvsl.vapi.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.jvsl.TestAppliance;
import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.jvsl.sso.BearerStsService;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.core.ExecutionContext.SecurityContext;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vcenter.svcaccountmgmt.Password;
import com.vmware.vcenter.svcaccountmgmt.PasswordTypes;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** vAPI calls against the appliance, with the cis session made on the first call by the retry policy. */
class VapiServiceApplianceTest {
   private static final String SA = "vapi-sa@vsphere.local";
   private static TestAppliance appliance;
   private static PlatformService endpoint;
   /**
    * Holds the account's current password; each successful change replaces it.
    */
   private static String password = "first-pass";

   @BeforeAll
   static void start() throws Exception {
      appliance = new TestAppliance("accounts=" + TestAppliance.USER + ":" + TestAppliance.PASS + "," + SA + ":" + password);
      endpoint = appliance.ls().getServiceAccountManagementEndpoint();
   }

   @AfterAll
   static void stop() {
      appliance.stop();
   }

   /** Changes the account's password through the service; gives the new one. */
   private static String change(Password service, String oldPassword) {
      PasswordTypes.ChangeSpec spec = new PasswordTypes.ChangeSpec();
      // The account name is given without the domain part of SA.
      spec.setAccountName("vapi-sa");
      spec.setOldPassword(oldPassword.toCharArray());
      return new String(service.change(spec).getNewPassword());
   }

   @Test
   void firstCallLogsInThroughTheRetryPolicyAndLogoutEndsTheSession() throws Exception {
      try (VapiService vapi = VapiService.createWithUserPassAuth(endpoint, SA, password)) {
         // Kept so the test can check that logout restores this same context.
         SecurityContext login = vapi.getStubConfiguration().getSecurityContext();
         String newPassword = change(vapi.createStub(Password.class), password);
         assertNotEquals(password, newPassword);
         password = newPassword;
         SecurityContext session = vapi.getStubConfiguration().getSecurityContext();
         // After the first call, the configuration holds a session context and no retry policy.
         assertInstanceOf(SessionSecurityContext.class, session);
         assertNull(vapi.getStubConfiguration().getRetryPolicy());

         vapi.logout();
         assertSame(login, vapi.getStubConfiguration().getSecurityContext());
         // A stub built on the old session context must now be refused, which shows that logout
         // ended the session on the server.
         Password stale = vapi.getStubFactory().createStub(Password.class, new StubConfiguration(session));
         assertThrows(Unauthenticated.class, () -> change(stale, password));
      }
   }

   @Test
   void tokenLogsInBearerOrSignedByItsKey() throws Exception {
      PlatformService sts = appliance.ls().getStsEndpoint();
      try (VapiService vapi = VapiService.createWithTokenAuth(endpoint,
            new BearerStsService(sts, sts.getCerts()).getToken(SA, password), null)) {
         password = change(vapi.createStub(Password.class), password);
      }
      HokStsService hok = appliance.hok("vapi-solution");
      // The holder-of-key token is signed with the key of the certificate it was issued to.
      try (VapiService vapi = VapiService.createWithTokenAuth(endpoint, hok.getToken(), hok.getPrivateKey())) {
         vapi.login();
         assertInstanceOf(SessionSecurityContext.class, vapi.getStubConfiguration().getSecurityContext());
      }
      HokStsService other = appliance.hok("other-solution");
      // Signing with another solution's key must make login fail.
      try (VapiService vapi = VapiService.createWithTokenAuth(endpoint, hok.getToken(), other.getPrivateKey())) {
         assertThrows(Unauthenticated.class, vapi::login);
      }
   }
}
