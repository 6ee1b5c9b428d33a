/*
 * Checks service-account token issuance against a test appliance where the account starts with an
 * expired password. A credentials file holds the account name and its Base64 password, joined by a
 * colon. ServiceAccountStsService reads that file, changes the password through the
 * service-account management endpoint and writes the new one back, and only then does a token come
 * out. The second test uses the callback of CredentialsProvider.toFile to show that a concurrent
 * fromFile read blocks until the write is done.
 */
package com.vmware.jvsl.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.jvsl.TestAppliance;
import com.vmware.jvsl.lookupsvc.JvslLookupService;
import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.vim.sso.client.SamlToken;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Service-account tokens against the appliance, with the expired password rotated through vAPI. */
class ServiceAccountStsApplianceTest {
   /**
    * The appliance settings below both give this account a password and mark it expired, so the
    * first token request must change the password.
    */
   private static final String SA = "hms-sa@vsphere.local";

   @Test
   void expiredPasswordIsChangedThroughVapiAndStoredBeforeTheTokenIsIssued(@TempDir Path dir) throws Exception {
      TestAppliance appliance = new TestAppliance("accounts=" + SA + ":first-pass", "expired=" + SA);
      try {
         JvslLookupService ls = appliance.ls();
         PlatformService sts = ls.getStsEndpoint();
         Path file = dir.resolve("sa-credentials");
         // The file is stored as name:base64(password); the split on ':' and the Base64 decode
         // below read it back.
         Files.write(file, (SA + ":" + Base64.getEncoder().encodeToString("first-pass".getBytes())).getBytes());
         ServiceAccountStsService service = new ServiceAccountStsService(sts, ls.getServiceAccountManagementEndpoint(),
               sts.getCerts(), file.toString(), 300);

         SamlToken token = service.getToken();
         assertEquals(SA, token.getSubject());
         assertEquals(service.getCertificate(), token.getConfirmationCertificate());
         // A lifetime of 300 seconds shows up as 300_000 ms between start and expiry.
         assertEquals(300_000, token.getExpirationTime().getTime() - token.getStartTime().getTime());
         String[] stored = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).split(":");
         assertEquals(SA, stored[0]);
         String newPass = new String(Base64.getDecoder().decode(stored[1]), StandardCharsets.UTF_8);
         assertNotEquals("first-pass", newPass);
         BearerStsService bearer = new BearerStsService(sts, sts.getCerts());
         assertEquals(SA, bearer.getToken(SA, newPass).getSubject());
         // The STS must now refuse the old password, which shows the change reached the STS and
         // not only the file.
         assertThrows(SsoException.class, () -> bearer.getToken(SA, "first-pass"));
      } finally {
         appliance.stop();
      }
   }

   @Test
   void aReadOfTheFileWaitsForAWriteInTheSameJvm(@TempDir Path dir) throws Exception {
      Path file = dir.resolve("sa-credentials");
      Files.write(file, (SA + ":" + Base64.getEncoder().encodeToString("first-pass".getBytes())).getBytes());
      String name = file.toString();
      CompletableFuture<String> read = new CompletableFuture<>();
      // The supplier given to toFile runs while the write is in progress. It starts a read on
      // another thread through completeAsync's default executor, checks that the read is still
      // blocked after one second, and only then hands over the new password.
      ServiceAccountUtils.CredentialsProvider.toFile(name, ServiceAccountUtils.CredentialsProvider.fromFile(name), () -> {
         read.completeAsync(() -> ServiceAccountUtils.CredentialsProvider.fromFile(name).getPass());
         assertThrows(TimeoutException.class, () -> read.get(1, TimeUnit.SECONDS));
         return "second-pass";
      });
      // The read ends only after the write, so it sees the new password and not the old one.
      assertEquals("second-pass", read.get(20, TimeUnit.SECONDS));
   }
}
