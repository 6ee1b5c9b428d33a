/*
 * Checks certificate thumbprints against SslUtil's digests. CertificateThumbprint must parse and
 * print SHA-256 thumbprints of a generated certificate and reject malformed ones.
 * SingleThumbprintVerifier must accept a chain when its expected value is the certificate's SHA-1
 * or SHA-256 thumbprint, and throw for another certificate's.
 */
package com.vmware.jvsl.sessions.net;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.jvsl.util.ExceptionAdapter;
import com.vmware.jvsl.util.SslUtil;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class ThumbprintTest {

   @Test
   void thumbprintOfCertificate() throws Exception {
      X509Certificate cert = TestCerts.selfSigned("host");
      String sha256 = SslUtil.calcThumbprint(cert, "SHA-256");

      // Parsing the lower-case form gives a value equal to the certificate's, so case does not
      // matter; toString returns SslUtil's own spelling.
      assertEquals(CertificateThumbprint.fromString(sha256.toLowerCase()), CertificateThumbprint.fromCertificate(cert));
      assertEquals(sha256, CertificateThumbprint.fromCertificate(cert).toString());
      // A two-byte value fails both ways: verifyFormat says false, and fromString throws
      // ExceptionAdapter.
      assertFalse(CertificateThumbprint.verifyFormat("AB:CD"));
      assertThrows(ExceptionAdapter.class, () -> CertificateThumbprint.fromString("AB:CD"));
   }

   @Test
   void singleVerifierAcceptsEitherDigestOfItsCertificateOnly() throws Exception {
      X509Certificate[] chain = {TestCerts.selfSigned("host")};
      String sha1 = SslUtil.calcThumbprint(chain[0], "SHA1");
      String sha256 = SslUtil.calcThumbprint(chain[0], "SHA-256");
      ThumbprintVerifier.Result match = ThumbprintVerifier.Result.MATCH;

      // The expected and the reported digests use different algorithms here, and in the next line
      // too, and both are accepted.
      assertDoesNotThrow(() -> new SingleThumbprintVerifier("host", sha256).onSuccess(chain, sha1, match, false, true));
      assertDoesNotThrow(() -> new SingleThumbprintVerifier("host", sha1).onSuccess(chain, sha256, match, false, true));
      String other = SslUtil.calcThumbprint(TestCerts.selfSigned("other"), "SHA-256");
      // Another certificate's thumbprint is refused with SSLException, even though the MATCH
      // result is passed in.
      assertThrows(SSLException.class,
            () -> new SingleThumbprintVerifier("host", other).onSuccess(chain, sha256, match, false, true));
   }
}
