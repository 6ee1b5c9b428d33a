/* Stand-in for the servers this project talks to (no vendor code): the appliance's certificate helpers. */
package standin;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Self-signed certificates, thumbprints and PEM text. */
public final class Certificates {
   private static final long DAY_MS = 24L * 3600 * 1000;

   private Certificates() {
   }

   /** A new RSA key with a self-signed certificate for the name, valid a year, for 127.0.0.1 and localhost. */
   public static KeyStore.PrivateKeyEntry selfSigned(String commonName) throws Exception {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      KeyPair keys = generator.generateKeyPair();
      X500Name name = new X500Name("CN=" + commonName);
      long now = System.currentTimeMillis();
      JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
            new Date(now - DAY_MS), new Date(now + 365 * DAY_MS), name, keys.getPublic());
      builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
            new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost") }));
      X509Certificate cert = new JcaX509CertificateConverter()
            .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
      return new KeyStore.PrivateKeyEntry(keys.getPrivate(), new Certificate[] { cert });
   }

   /** Colon-separated upper-case hex of the digest ("SHA-1", "SHA-256") of the certificate. */
   public static String thumbprint(X509Certificate cert, String algorithm) {
      try {
         StringBuilder sb = new StringBuilder();
         for (byte b : MessageDigest.getInstance(algorithm).digest(cert.getEncoded())) {
            sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
         }
         return sb.toString();
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
   }

   public static String pem(X509Certificate cert) throws GeneralSecurityException {
      return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded())
            + "\n-----END CERTIFICATE-----\n";
   }
}
