/*
 * Builds self-signed certificates for tests: a fresh 2048-bit RSA key pair signs its own
 * certificate with SHA256WithRSA, and the issuer and the subject are both CN=<cn>.
 */
package com.vmware.jvsl.sessions.net;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Self-signed certificates for the tests. */
public final class TestCerts {
   private TestCerts() {
   }

   public static X509Certificate selfSigned(String cn) throws Exception {
      KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
      gen.initialize(2048);
      KeyPair pair = gen.generateKeyPair();
      X500Principal name = new X500Principal("CN=" + cn);
      long now = System.currentTimeMillis();
      // The serial is the current time in milliseconds. Validity runs from one minute before now
      // to one day after, so the certificate is already valid when a test checks it straight away.
      JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
            new Date(now - 60_000), new Date(now + 86_400_000), name, pair.getPublic());
      return new JcaX509CertificateConverter().getCertificate(
            builder.build(new JcaContentSignerBuilder("SHA256WithRSA").build(pair.getPrivate())));
   }
}
