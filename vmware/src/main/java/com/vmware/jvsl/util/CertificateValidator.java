/*
 * Checks X.509 certificate chains before use, and formats certificates and SSL errors as text. The
 * validate overloads all lead to validateChain. It tests the first certificate's signature
 * algorithm and key length, the validity period of every certificate and the host name, and raises
 * the key-length warning last. The trust-store overloads then pass the chain to a PKIX
 * X509TrustManager. verifySigAlg picks one of the two static OID lists from the legacy flag, and
 * both key-length checks share getKeyLength. The other static helpers stand alone and keep no
 * state: PEM and Base64 export, CN extraction, cause-chain inspection and expiry reporting from a
 * keystore.
 */
package com.vmware.jvsl.util;

import com.vmware.jvsl.util.exception.InsecureKeyLengthException;
import com.vmware.jvsl.util.exception.UnacceptableAlgException;
import com.vmware.jvsl.util.exception.UnacceptableKeyLengthException;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPathBuilderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.interfaces.DHPublicKey;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Certificate Validation utilities
 *
 */
public class CertificateValidator {

   /** Error message prefix for expired certificates */
   private static final String ERROR_PREFIX = "NotAfter: ";

   /**
    * Hash algos which should not be used for signature check (due to security issues).
    */
   protected static final List<String> UNACCEPTABLE_ALGOS = new ArrayList<>();

   /**
    * The stricter list, used by verifySigAlg when legacy hash algorithms are not allowed; it holds
    * every entry of UNACCEPTABLE_ALGOS plus the entries added below.
    */
   protected static final List<String> UNACCEPTABLE_LEGACY_ALGOS;
   static {
      UNACCEPTABLE_ALGOS.add("1.2.840.113549.1.1.2"); // MD2withRSA
      // The copy is taken here, so an entry added to UNACCEPTABLE_ALGOS after this line would be
      // missing from the legacy list.
      UNACCEPTABLE_LEGACY_ALGOS = new ArrayList<>(UNACCEPTABLE_ALGOS);
      UNACCEPTABLE_LEGACY_ALGOS.add("1.2.840.113549.1.1.4"); // MD5withRSA
      UNACCEPTABLE_LEGACY_ALGOS.add("1.2.840.113549.1.1.5"); // SHA1withRSA
      UNACCEPTABLE_LEGACY_ALGOS.add("1.3.14.3.2.26"); // SHA1
      UNACCEPTABLE_LEGACY_ALGOS.add("1.2.840.113549.2.5"); // MD5
      UNACCEPTABLE_LEGACY_ALGOS.add("1.3.14.3.2.27"); // SHA1withDSA
      UNACCEPTABLE_LEGACY_ALGOS.add("1.2.840.10045.4.1"); // SHA1withECDSA
      UNACCEPTABLE_LEGACY_ALGOS.add("1.3.14.3.2.29"); // SHA1withRSA
   }

   /**
    * Key length (in bits) at or below which a certificate is rejected.
    */
   public static final int MIN_KEY_LENGTH = 1024;

   /**
    * Key length under which the certificate only issues a warning.
    */
   public static final int WARN_KEY_LENGTH = 2048;

   /**
    * String that starts a PEM certificate string.
    */
   public static final String PEM_PREFIX = "-----BEGIN CERTIFICATE-----";

   /**
    * String that ends a PEM certificate string.
    */
   public static final String PEM_SUFFIX = "-----END CERTIFICATE-----";

   /**
    * Logger
    */
   private static final Logger logger = LoggerFactory.getLogger(CertificateValidator.class);

   /**
    * @param cert the cert to convert to PEM format
    * @return X509 certificate in PEM format.
    * @throws CertificateEncodingException in case of malformed/bad certificate data
    */
   public static String toPEM(Certificate cert) throws CertificateEncodingException {
      // Convert to base64, split into chunked lines
      String pem = new String(Base64.encodeBase64(cert.getEncoded(), true), StringUtil.ASCII);

      // keystore export also puts this header before and after the certificate
      StringBuilder builder = new StringBuilder(PEM_PREFIX).append("\n");
      // Chunked encoding ends every line, the last one included, with a separator, so the suffix
      // starts on its own line without another newline.
      builder.append(pem);
      builder.append(PEM_SUFFIX).append("\n");

      return builder.toString();
   }

   /**
    * @param cert the cert to convert to Base64 format
    * @return X509 certificate in Base64 format, without headers and footers.
    * @throws CertificateEncodingException in case of malformed/bad certificate data
    */
   public static String toBase64(Certificate cert) throws CertificateEncodingException {
      // Convert to base64
      return new String(Base64.encodeBase64(cert.getEncoded(), false), StringUtil.ASCII);
   }

   /**
    * Extract the CN (Common Name) from the dname (distinguished name).
    *
    * @param dname the distinguished name
    *
    * @return the CN (Common Name) value, or null if none found.
    */
   public static String extractCN(String dname) throws CertificateException {
      LdapName name;

      try {
         // LdapName parses RFC 2253 syntax; a malformed name is rethrown as CertificateException
         // so callers handle a single exception type.
         name = new LdapName(dname);
      } catch (InvalidNameException e) {
         throw new CertificateException("Unable to parse distinguished name: " + dname, e);
      }

      // getAll yields the RDNs starting from the rightmost one, so if the name holds several CN
      // entries the rightmost is returned.
      for (Enumeration<String> it = name.getAll(); it.hasMoreElements();) {
         String rdn = it.nextElement();
         // The prefix test ignores case, so cn= also matches; substring(3) drops the
         // three-character prefix and keeps the value as written in the RDN, e.g. CN=web01 gives
         // web01.
         if (rdn.toUpperCase(Locale.ENGLISH).startsWith("CN=")) {
            return rdn.substring(3);
         }
      }

      // Reached when no RDN starts with CN=; checkName then compares the host name with null,
      // which never matches, and moves on to the alternative names.
      return null;
   }

   /**
    * Verify that a certificate was issued for the given name. The name needs to correspond to either the CN of the
    * certificate subject or to an entry of a supported format in the subject alternative name extension.
    *
    * @param hostname the host name
    * @param cert the certificate
    *
    * @throws CertificateException if the name was not found in the certificate
    */
   public static void checkName(String hostname, X509Certificate cert) throws CertificateException {

      // first check the CN - for compatibility reasons
      if (hostname.equals(extractCN(cert.getSubjectX500Principal().getName()))) {
         // Here and below the comparison is String.equals, so it is exact and case-sensitive and
         // no wildcard is expanded; Web01 does not match web01.
         return;
      }

      // alternative names
      Collection<List<?>> altNames = cert.getSubjectAlternativeNames();

      // if there are alternative names
      if (altNames != null) {
         // check only certain formats
         List<Integer> supportedNameFormats = Arrays.asList(1, 2, 4, 6, 7, 8);
         // Each entry is a two-element list of an Integer type tag and the name; only entries
         // whose tag is in the list above are compared, and their value is cast to String.
         for (List<?> item : altNames) {

            // get the name format
            int nameFormat = (Integer) item.get(0);
            if (supportedNameFormats.contains(nameFormat)) {

               // get the name
               String name = (String) item.get(1);

               // if match, we're done
               if (hostname.equals(name)) {
                  return;
               }
            }
         }
      }

      // hostname not found in certificate
      throw new CertificateException("The certificate was not issued for use with the given hostname: " + hostname);
   }

   /**
    * Checks if the given exception is an SSLException created by an untrusted connection (certificate signing
    * certificate not found).
    *
    * @param e exception to check
    * @return true if exception is a trust failure of some sort
    */
   public static boolean isTrustChainError(Throwable e) {
      // Walks the cause chain recursively; a null cause ends the walk with false, and a
      // CertPathBuilderException at any depth gives true, even beneath wrappers that are not SSL
      // exceptions.
      if (e == null) {
         return false;
      } else if (e instanceof CertPathBuilderException) {
         return true;
      } else {
         return isTrustChainError(e.getCause());
      }
   }

   /**
    * Extract the cause of an SSL Exception.
    *
    * @param e
    *           the original exception
    * @return the message that best describes the exception
    */
   public static String getSslError(Throwable e) {
      // A trust failure gets a fixed message that takes precedence over any SSLException message
      // in the chain.
      if (isTrustChainError(e)) {
         return "Certificate not signed by a trusted authority";
      } else {
         return getSslCause(e);
      }
   }

   /**
    * Searches down the cause chain to the first SSLException, then follows directly nested
    * SSLExceptions and returns the innermost one's message. For example, an SSLHandshakeException
    * caused by SSLException with message bad record gives bad record. Returns null when no
    * SSLException is in the chain; e must not be null.
    */
   protected static String getSslCause(Throwable e) {

      if (e instanceof SSLException) {

         // An SSLException whose cause is of another type ends the search here, even if a deeper
         // SSLException exists.
         if (e.getCause() != null && e.getCause() instanceof SSLException) {
            // there is another ssl exception in the hierarchy - defer to it
            return getSslCause(e.getCause());
         }
         // this is the most important exception
         return e.getMessage();
      }

      if (e.getCause() != null) {
         return getSslCause(e.getCause());
      }

      return null;
   }

   /**
    * This method verifies not only that the signing algorithm is a supported one, but also that the algorithm is
    * "good enough". Unacceptable certificate signature algorithms are defined in {@link #UNACCEPTABLE_ALGOS}.
    *
    * @param cert The certificate to be validated.
    *
    */
   public static void verifySigAlg(X509Certificate cert, boolean allowLegacyHashAlgo)
         throws UnacceptableAlgException {
      String algOID = cert.getSigAlgOID();

      // The flag picks the shorter list when legacy algorithms are allowed: true rejects only the
      // entries of UNACCEPTABLE_ALGOS, false rejects every entry of UNACCEPTABLE_LEGACY_ALGOS.
      List<String> unacceptableAlgos = allowLegacyHashAlgo ? UNACCEPTABLE_ALGOS : UNACCEPTABLE_LEGACY_ALGOS;
      for (String unacceptableAlg : unacceptableAlgos) {
         // Matching is by OID string; the algorithm name is used only in the message.
         if (algOID.equals(unacceptableAlg)) {
            throw new UnacceptableAlgException("Unacceptable signature algorithm: " + cert.getSigAlgName());
         }
      }
   }

   /**
    * This method verifies not only that the signing algorithm is a supported one, but also that the algorithm is
    * "good enough". Unacceptable certificate signature algorithms are defined in {@link #UNACCEPTABLE_ALGOS}.
    *
    * @param cert The certificate to be validated.
    *
    */
   public static void verifySigAlg(X509Certificate cert)
         throws UnacceptableAlgException {
      // The one-argument form allows legacy algorithms, so only UNACCEPTABLE_ALGOS is enforced.
      verifySigAlg(cert, true);
   }


   /**
    * Verify the certificate's key length. Reject the certificate if it has to be considered insecure (key length lower
    * or equal to {@link #MIN_KEY_LENGTH}).
    *
    * @param cert the certificate to be validated
    * @throws UnacceptableKeyLengthException if key length is insecure
    */
   public static void verifyKeyLength(X509Certificate cert) throws UnacceptableKeyLengthException {

      int keyLength = getKeyLength(cert);

      // The bound is inclusive: a 1024-bit key is rejected and a 1025-bit key passes here, though
      // warnKeyLength would still flag it.
      if (keyLength <= MIN_KEY_LENGTH) {
         throw new UnacceptableKeyLengthException("The certificate's key length (" + keyLength
               + "-bit) is insecure, " + WARN_KEY_LENGTH + "-bit or larger keys are recommended.");
      }
   }

   /**
    * Verify the certificate's key length. Send a warning if it is lower than {@link #WARN_KEY_LENGTH} but higher than
    * {@link #MIN_KEY_LENGTH}.
    *
    * @param cert the certificate to be validated
    * @throws InsecureKeyLengthException in case of an insecure key length
    */
   public static void warnKeyLength(X509Certificate cert) throws InsecureKeyLengthException {

      int keyLength = getKeyLength(cert);

      // Strictly below 2048 triggers the warning: a 1536-bit key passes verifyKeyLength but throws
      // here, while a 2048-bit key passes both.
      if (keyLength < WARN_KEY_LENGTH) {
         throw new InsecureKeyLengthException("Certificates with " + WARN_KEY_LENGTH
            + "-bit or larger keys are recommended.");
      }
   }

   /**
    * Returns the length of the certificate key.
    *
    * @param cert the certificate of which to retrieve the key length
    * @return key length in bits
    */
   public static int getKeyLength(X509Certificate cert) {

      PublicKey pkey = cert.getPublicKey();
      // A key that is not RSA, DSA or DH keeps this default, so it passes both verifyKeyLength and
      // warnKeyLength whatever its real size.
      int length = WARN_KEY_LENGTH;

      if (pkey instanceof RSAPublicKey) {
         RSAPublicKey rsakey = (RSAPublicKey) pkey;
         // For RSA the length is the bit length of the modulus.
         length = rsakey.getModulus().bitLength();

      } else if (pkey instanceof DSAPublicKey) {
         DSAPublicKey dsakey = (DSAPublicKey) pkey;
         // For DSA, and for DH below, the bit length of the prime p from the key parameters is
         // used.
         length = dsakey.getParams().getP().bitLength();

      } else if (pkey instanceof DHPublicKey) {
         DHPublicKey dhkey = (DHPublicKey) pkey;
         length = dhkey.getParams().getP().bitLength();
      }

      return length;
   }

   /**
    * Validate that the certificate chain found in the <code>keystore</code> was issued for the given
    * <code>hostname</code> and that it can be trusted based on the <code>jvm truststore</code>.
    *
    * @param hostname the host name
    * @param keyStoreLocation the pathname to the keystore to use
    * @param keyStorePass the keystore password
    * @param alias the alias for the entry to fetch the certificate from
    * @param trustStoreLocation the pathname to the truststore to use
    * @param trustStorePass the truststore password
    *
    * @throws NoSuchAlgorithmException
    * @throws CertificateException
    * @throws KeyStoreException
    * @throws IOException if the keystore could not be loaded for whatever reason
    * @throws InterruptedException
    * @throws NoSuchProviderException
    */
   public static void validate(String hostname,
                               String keyStoreLocation,
                               String keyStorePass,
                               String alias,
                               String trustStoreLocation,
                               String trustStorePass,
                               boolean allowLegacyHashAlgo)
         throws NoSuchAlgorithmException,
                CertificateException,
                KeyStoreException,
                IOException,
                InterruptedException,
                NoSuchProviderException {
      // get certificate chain from keystore
      X509Certificate[] x509Chain =
         getCertificateChain(keyStoreLocation, keyStorePass, alias).toArray(new X509Certificate[0]);

      // load truststore from file
      KeyStore trustStore = KeyStoreUtil.loadTruststoreWithJdkCacerts(trustStoreLocation, trustStorePass);

      // The keystore chain and the loaded trust store go through the same checks as a chain held
      // in memory.
      validate(hostname, x509Chain, trustStore, allowLegacyHashAlgo);
   }

   /**
    * Copies the certificate chain stored under the alias into a mutable list, in the keystore's
    * chain order.
    */
   private static List<Certificate> getCertificateChain(String jks, String jksPass, String jksAlias)
         throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
      KeyStore certStore = KeyStoreUtil.loadKeystore(jks, jksPass);
      return new ArrayList<>(Arrays.asList(certStore.getCertificateChain(jksAlias)));
   }

   /**
    * Reports the chain certificates that will have expired at expirationDate, without throwing for
    * them. Each key is the subject's CN part plus the serial number, and each value is the expiry
    * message without the NotAfter prefix. A certificate not yet valid at that date makes
    * checkValidity throw CertificateNotYetValidException, which is not caught and ends the method.
    */
   public static Map<String, String> validateCertificateExpiration(String jks,
                                                                   String jksPass,
                                                                   String jksAlias,
                                                                   ZonedDateTime expirationDate)
         throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
      List<Certificate> chain = getCertificateChain(jks, jksPass, jksAlias);

      Map<String, String> expiredMap = new HashMap<>();
      for (Certificate cert : chain) {
         X509Certificate certificate = (X509Certificate) cert;

         try {
            // checkValidity with a Date tests the certificate against that moment rather than
            // against the current time.
            certificate.checkValidity(Date.from(expirationDate.toInstant()));
         } catch (CertificateExpiredException expired) {
            // The subject name is split on every comma and the spaces after it; the first part
            // starting with CN=, in any case, is kept whole with its prefix.
            String[] dnParts = certificate.getSubjectDN().getName().split(",\\s*");
            // Stays empty when no CN part exists, leaving only the serial text as the key.
            String cn = "";
            for (String part : dnParts) {
               if (part.toUpperCase(Locale.ENGLISH).startsWith("CN=")) {
                  cn = part;
                  break;
               }
            }

            // For example, CN=web01 and serial 42 give the key CN=web01(Serial number: 42), with
            // no space between the two parts.
            cn = cn + String.format("(Serial number: %s)", certificate.getSerialNumber());
            expiredMap.put(cn, expired.getMessage().replace(ERROR_PREFIX, ""));
         }
      }
      return expiredMap;
   }

   /**
    * Validate that the certificate chain is valid for use for the given <code>hostname</code>.
    *
    * @param hostname the host name
    * @param x509Chain the certificate chain to validate
    * @throws CertificateException
    */
   public static void validate(String hostname, X509Certificate[] x509Chain)
         throws CertificateException {

      // This overload skips the trust-store check and allows legacy signature algorithms.
      validateChain(hostname, x509Chain, true);
   }

   /**
    * Validate that the certificate chain found in <code>x509Chain</code> was issued for the given
    * <code>hostname</code> and that it can be trusted based on the <code>jvm truststore</code>.
    *
    * @param hostname  the host name
    * @param x509Chain the certificate chain to validate
    * @param trustStore the truststore with which to validate
    * @throws CertificateException
    * @throws NoSuchAlgorithmException
    * @throws KeyStoreException
    * @throws NoSuchProviderException
    */
   public static void validate(String hostname,
                               X509Certificate[] x509Chain,
                               KeyStore trustStore)
         throws CertificateException,
                NoSuchAlgorithmException,
                NoSuchProviderException,
                KeyStoreException {
      // Allows legacy signature algorithms by default.
      validate(hostname, x509Chain, trustStore, true);
   }

   /**
    * Validate that the certificate chain found in <code>x509Chain</code> was issued for the given
    * <code>hostname</code> and that it can be trusted based on the <code>jvm truststore</code>.
    *
    * @param hostname  the host name
    * @param x509Chain the certificate chain to validate
    * @param allowLegacyHashAlgo allow certificate chain to use legacy weak hash algorithms
    * @throws CertificateException
    * @throws NoSuchAlgorithmException
    * @throws KeyStoreException
    * @throws NoSuchProviderException
    */
   public static void validate(String hostname,
                               X509Certificate[] x509Chain,
                               KeyStore trustStore,
                               boolean allowLegacyHashAlgo)
         throws CertificateException,
                NoSuchAlgorithmException,
                NoSuchProviderException,
                KeyStoreException{
      // The local checks run first, so an expired, misnamed or weak certificate fails before the
      // trust store is consulted. This includes the InsecureKeyLengthException from warnKeyLength.
      validateChain(hostname, x509Chain, allowLegacyHashAlgo);

      // initialize the TrustManager
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
      // The trust anchors come from the given KeyStore; a null KeyStore makes the factory use its
      // default trust source.
      tmf.init(trustStore);
      TrustManager[] managers = tmf.getTrustManagers();

      // Only the first manager is used, and it must be an X509TrustManager for the
      // checkServerTrusted call below.
      if ((managers.length < 1) || !(managers[0] instanceof X509TrustManager)) {
         throw new NoSuchProviderException("Unable to obtain the X509TrustManager");
      }

      X509TrustManager man = (X509TrustManager) managers[0];
      // Throws CertificateException when no path to a trusted anchor can be built from the chain;
      // the authType argument is passed as a fixed string.
      man.checkServerTrusted(x509Chain, "UNKNOWN");
   }

   /**
    * Expects a non-empty chain with the presented certificate at index 0. Only that element gets
    * the algorithm, key-length, name and warning checks, while every element gets the date check.
    */
   private static void validateChain(String hostname, X509Certificate[] x509Chain, boolean allowLegacyHashAlgo)
         throws CertificateException {
      // verify the signature algorithm
      verifySigAlg(x509Chain[0], allowLegacyHashAlgo);
      // verify the key length
      verifyKeyLength(x509Chain[0]);

      // verify that the certificates have not expired
      for (X509Certificate cert : x509Chain) {
         // With no argument checkValidity uses the current time and throws
         // CertificateExpiredException or CertificateNotYetValidException.
         cert.checkValidity();
      }

      // The name check is optional: callers that pass no host name get only the other checks.
      if (!StringUtil.isTrimmedEmptyOrNull(hostname)) {

         // verify that the certificate was issued for use with the host name
         checkName(hostname, x509Chain[0]);
      }

      // warn about keys shorter than the recommended length
      warnKeyLength(x509Chain[0]);
   }
}
