/*
 * Exercises certificate validation, thumbprints, PEM conversion and keystore files against
 * certificates generated with Bouncy Castle. makeCertificates runs once before the tests and fills
 * the static key pair and certificates that every test reads, so no test may alter them. The
 * validation tests cover host-name matching, trust against a given keystore, and the key-length
 * and signature-algorithm checks. The file tests write keystores into a temporary directory under
 * the shared password, and the last test starts a local HTTPS server and fetches its certificate.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.jvsl.util.exception.InsecureKeyLengthException;
import com.vmware.jvsl.util.exception.UnacceptableAlgException;
import com.vmware.jvsl.util.exception.UnacceptableKeyLengthException;

public class CertificatesTest {
   /**
    * Shared password for every keystore and key entry written here; the loaders receive the same
    * text as the literal "secret".
    */
   private static final char[] PASS = "secret".toCharArray();
   private static KeyPair strongKey;
   /** 2048-bit RSA, SHA-256, CN=localhost with the alternative name alias.test, valid for 30 days. */
   private static X509Certificate strong;
   /** 1024-bit RSA, SHA-1, CN=weak. */
   private static X509Certificate weak;

   @BeforeAll
   public static void makeCertificates() throws Exception {
      strongKey = keys(2048);
      strong = cert("CN=localhost", strongKey, "SHA256withRSA");
      // Self-signed with a 1024-bit key and SHA-1, so it falls short of the key-length and
      // algorithm checks below.
      weak = cert("CN=weak", keys(1024), "SHA1withRSA");
   }

   @Test
   public void validatesNameTrustAndStrength() throws Exception {
      X509Certificate[] chain = { strong };
      // The certificate is self-signed, so a truststore holding only that certificate makes the
      // one-element chain trusted for its common name.
      CertificateValidator.validate("localhost", chain, KeyStoreUtil.createKeystore(strong), false);
      // alias.test appears only as the DNS alternative name, yet it is accepted; "other" matches
      // neither name and fails.
      CertificateValidator.validate("alias.test", chain);
      assertThrows(CertificateException.class, () -> CertificateValidator.validate("other", chain));

      // Trusting only the unrelated weak certificate leaves the chain without an anchor. The
      // failure is classed as a trust-chain error, and getSslError maps it to a fixed message.
      CertificateException untrusted = assertThrows(CertificateException.class,
            () -> CertificateValidator.validate("localhost", chain, KeyStoreUtil.createKeystore(weak)));
      assertTrue(CertificateValidator.isTrustChainError(untrusted));
      assertEquals("Certificate not signed by a trusted authority", CertificateValidator.getSslError(untrusted));
      // For an SSLException with a cause, getSslError reports the cause's message rather than the
      // outer one.
      assertEquals("bad record",
            CertificateValidator.getSslError(new SSLException("outer", new SSLException("bad record"))));
   }

   @Test
   public void rejectsShortKeysAndLegacyAlgorithmsOnRequest() throws Exception {
      // verifySigAlg accepts SHA-1 in its one-argument form but rejects it when passed false. The
      // 1024-bit key fails verifyKeyLength and warnKeyLength with different exception types.
      assertEquals(1024, CertificateValidator.getKeyLength(weak));
      CertificateValidator.verifySigAlg(weak);
      assertThrows(UnacceptableAlgException.class, () -> CertificateValidator.verifySigAlg(weak, false));
      assertThrows(UnacceptableKeyLengthException.class, () -> CertificateValidator.verifyKeyLength(weak));
      assertThrows(InsecureKeyLengthException.class, () -> CertificateValidator.warnKeyLength(weak));
   }

   @Test
   public void thumbprintsAndPem() throws Exception {
      // The expected thumbprints are computed independently as a digest of the DER encoding,
      // written as uppercase hex pairs joined by colons. calcThumbprint and the SHA-1/SHA-2 shape
      // checks must agree with that format.
      String sha1 = hexDigest("SHA-1");
      String sha256 = hexDigest("SHA-256");
      String pem = CertificateValidator.toPEM(strong);

      assertEquals(sha1, SslUtil.calcThumbprint(strong));
      assertTrue(SslUtil.isSHA1Thumbprint(sha1));
      assertTrue(SslUtil.isSHA2Thumbprint(sha256));
      assertEquals(sha256, SslUtil.calcThumbprint(pem, SslUtil.SHA256, true));
      assertEquals(strong, SslUtil.convertPemToX509Certificate(SslUtil.digestCertInPEMEncoding(strong)));
      String base64 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(strong.getEncoded()));
      // The base64 form encodes the raw digest bytes, so converting the colon-separated SHA-256
      // hex with hex2base64Safe must give the same text.
      assertEquals(base64, SslUtil.calcBase64Thumbprint(pem, SslUtil.SHA256, true));
      assertEquals(base64, SslUtil.hex2base64Safe(sha256));
      // Input that does not parse as a certificate yields null instead of an exception.
      assertNull(SslUtil.calcThumbprint("not a certificate", SslUtil.SHA1, false));
   }

   @Test
   public void keystoreFiles(@TempDir Path dir) throws Exception {
      // The first file holds a private-key entry named me with its chain; the second, written from
      // createKeystore, holds the certificate alone.
      String ks = dir.resolve("ks.p12").toString();
      KeyStore keyStore = KeyStoreUtil.createEmptyKeystore();
      keyStore.setKeyEntry("me", strongKey.getPrivate(), PASS, new X509Certificate[] { strong });
      store(keyStore, ks);
      String ts = dir.resolve("ts.p12").toString();
      store(KeyStoreUtil.createKeystore(strong), ts);

      // The certificate from the file is found under alias 0, and the loaded store holds more
      // entries than the file's single certificate.
      KeyStore trust = KeyStoreUtil.loadTruststoreWithJdkCacerts(ts, "secret");
      assertEquals(strong, trust.getCertificate("0"));
      assertTrue(trust.size() > 1);
      // The file-based overload opens both stores with the shared password and checks key entry me
      // against the truststore.
      CertificateValidator.validate("localhost", ks, "secret", "me", ts, "secret", false);

      // The certificate is valid for 30 days, so a check at now reports nothing. A check 60 days
      // ahead reports it, keyed by common name and serial number, with its notAfter date as text.
      assertTrue(CertificateValidator.validateCertificateExpiration(ks, "secret", "me", ZonedDateTime.now()).isEmpty());
      Map<String, String> expired = CertificateValidator.validateCertificateExpiration(ks, "secret", "me",
            ZonedDateTime.now().plusDays(60));
      assertEquals(Map.of("CN=localhost(Serial number: " + strong.getSerialNumber() + ")", strong.getNotAfter().toString()),
            expired);
   }

   @Test
   public void expiredCertificateIsKeyedByItsCommonNameWhereverItStands(@TempDir Path dir) throws Exception {
      // Read as RFC 2253 names are, most significant last: the subject is "O=Corp, CN=vc03.corp".
      X509Certificate vc = cert("CN=vc03.corp, O=Corp", strongKey, "SHA256withRSA");
      String ks = dir.resolve("vc.p12").toString();
      KeyStore keyStore = KeyStoreUtil.createEmptyKeystore();
      keyStore.setKeyEntry("vc", strongKey.getPrivate(), PASS, new X509Certificate[] { vc });
      store(keyStore, ks);

      // The key keeps only the CN component; O=Corp is left out.
      assertEquals(Set.of("CN=vc03.corp(Serial number: " + vc.getSerialNumber() + ")"),
            CertificateValidator.validateCertificateExpiration(ks, "secret", "vc", ZonedDateTime.now().plusDays(60)).keySet());
   }

   @Test
   public void serverCertIsFetchedWithTheCallersTrustOnlyFromTheNamedHost() throws Exception {
      KeyStore keyStore = KeyStoreUtil.createEmptyKeystore();
      keyStore.setKeyEntry("me", strongKey.getPrivate(), PASS, new X509Certificate[] { strong });
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(keyStore, PASS);
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(keys.getKeyManagers(), null, null);
      // Port 0 lets the system choose a free port, which is read back from the server address
      // below. The server presents the strong key entry through its key manager.
      HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(ssl));
      server.start();
      try {
         int port = server.getAddress().getPort();
         TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         trust.init(KeyStoreUtil.createKeystore(strong));
         // trusted, but named alias.test and not 127.0.0.1
         assertThrows(IOException.class, () -> SslUtil.getServerCert("127.0.0.1", port, trust.getTrustManagers()));
         assertEquals(strong, SslUtil.getServerCert("127.0.0.1", port)[0]);
      } finally {
         // Stopping in finally with no delay frees the port even when an assertion fails.
         server.stop(0);
      }
   }

   private static String hexDigest(String alg) throws Exception {
      return HexFormat.ofDelimiter(":").withUpperCase().formatHex(MessageDigest.getInstance(alg).digest(strong.getEncoded()));
   }

   private static void store(KeyStore keyStore, String path) throws Exception {
      try (FileOutputStream out = new FileOutputStream(path)) {
         keyStore.store(out, PASS);
      }
   }

   private static KeyPair keys(int bits) throws Exception {
      KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
      gen.initialize(bits);
      return gen.generateKeyPair();
   }

   /**
    * Builds a self-signed certificate: issuer and subject share the name, and the serial is the
    * current time in milliseconds. Validity runs from one day back to 30 days ahead, and every
    * certificate carries alias.test as a non-critical DNS alternative name.
    */
   private static X509Certificate cert(String dn, KeyPair kp, String sigAlg) throws Exception {
      long now = System.currentTimeMillis();
      X500Name name = new X500Name(dn);
      JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
            new Date(now + 30 * 86400000L), name, kp.getPublic());
      builder.addExtension(Extension.subjectAlternativeName, false,
            new GeneralNames(new GeneralName(GeneralName.dNSName, "alias.test")));
      // Signing with the pair's private key under the given algorithm fixes the key size and
      // signature algorithm that the strength checks inspect.
      return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder(sigAlg).build(kp.getPrivate())));
   }
}
