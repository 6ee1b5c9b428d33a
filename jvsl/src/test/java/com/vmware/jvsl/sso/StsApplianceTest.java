/*
 * Checks token issuance from the appliance's STS endpoint, which is looked up once per class
 * through the Lookup Service. The tests cover bearer tokens for a user and password, holder-of-key
 * tokens for a registered solution certificate, delegated tokens, renewal, and the caching and
 * renewal done by RenewingHokStsService. Lifetimes are compared in milliseconds between a token's
 * start and its expiry, so a spec of N seconds must give N*1000. The renewal test builds its own
 * AbstractHokStsService that reuses a registered solution's key pair but asks for a short
 * renewable token, so renewal is due within seconds.
 */
package com.vmware.jvsl.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.jvsl.TestAppliance;
import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.AuthenticationFailedException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.security.auth.x500.X500PrivateCredential;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Bearer and holder-of-key tokens from the appliance's STS, found through its Lookup Service. */
class StsApplianceTest {
   private static TestAppliance appliance;
   private static PlatformService sts;

   @BeforeAll
   static void start() throws Exception {
      appliance = new TestAppliance();
      sts = appliance.ls().getStsEndpoint();
   }

   @AfterAll
   static void stop() {
      appliance.stop();
   }

   /**
    * Gives the milliseconds between start and expiry; a 60 s spec gives 60_000.
    */
   private static long lifetimeMs(SamlToken token) {
      return token.getExpirationTime().getTime() - token.getStartTime().getTime();
   }

   @Test
   void bearerTokenForUserAndPassword() {
      BearerStsService bearer = new BearerStsService(sts, sts.getCerts());

      SamlToken token = bearer.getToken(TestAppliance.USER, TestAppliance.PASS);
      assertEquals(TestAppliance.USER, token.getSubject());
      assertNull(token.getConfirmationCertificate());
      // Without a spec the bearer token lasts 600 s.
      assertEquals(600_000, lifetimeMs(token));
      assertEquals(60_000, lifetimeMs(bearer.getToken(TestAppliance.USER, TestAppliance.PASS,
            new TokenSpec.Builder(60).createTokenSpec())));
      // A wrong password raises SsoException, which wraps the SSO client's
      // AuthenticationFailedException.
      SsoException wrong = assertThrows(SsoException.class, () -> bearer.getToken(TestAppliance.USER, TestAppliance.PASS + "x"));
      assertInstanceOf(AuthenticationFailedException.class, wrong.getCause());
   }

   @Test
   void holderOfKeyTokensByCertificateAndByTokenAndRenewed() throws Exception {
      HokStsService hok = appliance.hok("hms-solution");

      SamlToken token = hok.getToken();
      assertEquals("hms-solution", token.getSubject());
      assertEquals(hok.getCertificate(), token.getConfirmationCertificate());
      assertTrue(token.isRenewable());
      // The default holder-of-key token lasts one day (86_400 s) and is renewable.
      assertEquals(86_400_000, lifetimeMs(token));
      SamlToken brief = hok.getToken(new TokenSpec.Builder(120).createTokenSpec());
      assertEquals(120_000, lifetimeMs(brief));
      // A token requested with a plain 120 s spec isn't renewable, and the failed renewal at the
      // end relies on that.
      assertFalse(brief.isRenewable());
      // Delegating to pbm-solution keeps hms-solution as the subject.
      SamlToken delegated = hok.getTokenByToken(new TokenSpec.Builder(300)
            .delegationSpec(new TokenSpec.DelegationSpec(true, "pbm-solution")).createTokenSpec());
      assertEquals("hms-solution", delegated.getSubject());
      assertEquals(300_000, lifetimeMs(delegated));

      // Renewing for two days gives a new token id and a later expiry.
      SamlToken renewed = hok.renewToken(token, 2 * 86_400);
      assertNotEquals(token.getId(), renewed.getId());
      assertTrue(renewed.getExpirationTime().after(token.getExpirationTime()));
      assertThrows(SsoException.class, () -> hok.renewToken(brief, 600));
   }

   @Test
   void renewingServiceAnswersFromCacheAndRenewsBeforeExpiry() throws Exception {
      HokStsService registered = appliance.hok("hms-solution");
      // Renewed 600 s before expiry: about 2 s after it is issued.
      TokenSpec spec = new TokenSpec.Builder(603).renewable(true).createTokenSpec();
      // createKeyPair returns the registered key pair, so the STS knows the certificate, and
      // getDefaultTokenSpec supplies the 603 s renewable spec as the default.
      AbstractHokStsService shortLived = new AbstractHokStsService(sts, sts.getCerts()) {
         @Override
         protected X500PrivateCredential createKeyPair() {
            return new X500PrivateCredential(registered.getCertificate(), registered.getPrivateKey());
         }

         @Override
         public TokenSpec getDefaultTokenSpec() {
            return spec;
         }
      };
      ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
      try {
         RenewingHokStsService renewing = new RenewingHokStsService(shortLived, scheduler);
         SamlToken first = renewing.getToken();
         // A second call before renewal returns the same cached object.
         assertSame(first, renewing.getToken());

         SamlToken next = first;
         // Polls every 100 ms, at most 100 times (about 10 s), until getToken returns a different
         // object from the first.
         for (int i = 0; i < 100 && next == first; i++) {
            Thread.sleep(100);
            next = renewing.getToken();
         }
         assertNotEquals(first.getId(), next.getId());
         assertTrue(next.getExpirationTime().after(first.getExpirationTime()));
         assertEquals(first.getSubject(), next.getSubject());
      } finally {
         // shutdownNow cancels any renewal still scheduled, so the scheduler thread doesn't
         // outlive the test.
         scheduler.shutdownNow();
      }
   }
}
