/*
 * Loads, creates and fills java.security.KeyStore objects for SSL. It also copies keystore and
 * truststore passwords from environment variables into the standard javax.net.ssl system
 * properties. Every load goes through the path-type-password method. The truststore variant then
 * merges in the JDK's bundled CA certificates unless DefaultConfiguration reports FIPS mode. New
 * stores are initialized empty before certificates are added under generated numeric aliases.
 */
package com.vmware.jvsl.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This utility class provides helper methods for working with SSL keystores and truststores.
 */
public class KeyStoreUtil {
   private final static Logger logger = LoggerFactory.getLogger(KeyStoreUtil.class);
   private static final String HMS_KEYSTORE_PASSWORD_ENVVAR = "HMS_KEYSTORE_PASSWORD";
   private static final String HMS_TRUSTSTORE_PASSWORD_ENVVAR = "HMS_TRUSTSTORE_PASSWORD";
   
   public static void setKeystoreSystemPropsFromEnv() {
      // A property that is already set, for example with -D on the command line, always wins. The
      // environment only fills a gap, and an unset variable leaves the property unset.
      if (System.getProperty("javax.net.ssl.keyStorePassword") == null &&
          System.getenv(HMS_KEYSTORE_PASSWORD_ENVVAR) != null) {
         System.setProperty("javax.net.ssl.keyStorePassword", System.getenv(HMS_KEYSTORE_PASSWORD_ENVVAR));
      }
      if (System.getProperty("javax.net.ssl.trustStorePassword") == null &&
          System.getenv(HMS_TRUSTSTORE_PASSWORD_ENVVAR) != null) {
         System.setProperty("javax.net.ssl.trustStorePassword", System.getenv(HMS_TRUSTSTORE_PASSWORD_ENVVAR));
      }

   }
   
   /**
    * @return the keystore of the {@link KeyStore#getDefaultType default type}.
    */
   public static KeyStore loadKeystore(String path, String pass) throws NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, KeyStoreException {
      return loadKeystore(path, KeyStore.getDefaultType(), pass);
   }

   /**
    * @return the keystore of the given type.
    */
   public static KeyStore loadKeystore(String path, String type, String pass) throws NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, KeyStoreException {
      KeyStore keyStore = KeyStore.getInstance(type);
      try (FileInputStream inputStream = new FileInputStream(path)) {
         // An empty or null password is passed as null, which KeyStore.load accepts as loading
         // without an integrity check. Try-with-resources closes the file on success or failure.
         keyStore.load(inputStream, StringUtil.isEmptyOrNull(pass) ? null : pass.toCharArray());
         
         return keyStore;
      }
   }
   
   /**
    * Loads the given truststore and adds the CA certificates of the JDK trust store to it
    * (unless running in FIPS mode).
    */
   public static KeyStore loadTruststoreWithJdkCacerts(String truststorePath, String truststorePass) throws IOException,
         NoSuchAlgorithmException, CertificateException, KeyStoreException {
      KeyStore trustStore = loadKeystore(truststorePath, truststorePass);

      if (!DefaultConfiguration.getInstance().isFipsMode()) {
         // Only the literal suffix has its slashes replaced, since replace binds to that string
         // before the concatenation; java.home is used as the platform reports it.
         String jdkCAs = System.getProperty("java.home") + "/lib/security/cacerts".replace('/', File.separatorChar);
         // this is the JDK's default truststore password.
         KeyStore jdkCacerts = loadKeystore(jdkCAs, "JKS", "changeit");
         // Add all entries from the JDK truststore to the one we will be using.
         Enumeration<String> aliases = jdkCacerts.aliases();
         while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // setCertificateEntry replaces a trusted certificate already stored under the same
            // alias, so JDK entries take precedence over same-named ones from the given file. It
            // throws KeyStoreException if that alias holds a key entry.
            trustStore.setCertificateEntry(alias, jdkCacerts.getCertificate(alias));
         }
      } else {
         logger.warn("Cannot load JDK cacerts in FIPS mode");
      }

      return trustStore;
   }
   
   public static KeyStore createEmptyKeystore() throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
      return createEmptyKeystore(KeyStore.getDefaultType());
   }
   
   public static KeyStore createEmptyKeystore(String keystoreType) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
      KeyStore keystore = KeyStore.getInstance(keystoreType);
      // Loading with a null stream initializes an empty store; without this call the KeyStore
      // rejects entry operations as uninitialized.
      keystore.load(null, null);
      return keystore;
   }
   
   /**
    * Creates a new keystore (with the default type) that contains the given certificates.  Certificate aliases are automatically
    * generated.
    */
   public static KeyStore createKeystore(X509Certificate[] certs) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
      return createKeystore(KeyStore.getDefaultType(), certs);
   }

   /**
    * Creates a new keystore (with the default type) that contains the given certificate.  The certificate alias is 0.
    */
   public static KeyStore createKeystore(X509Certificate cert) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
      return createKeystore(new X509Certificate[] { cert});
   }

   /**
    * Creates a new keystore (with the given type) that contains the given certificates.  Certificate aliases are automatically
    * generated.
    */
   public static KeyStore createKeystore(String keystoreType, X509Certificate[] certs) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
      KeyStore keystore = createEmptyKeystore(keystoreType);
      
      int aliasIndex = 0;
      
      for (X509Certificate cert : certs) {
         // Aliases are "0", "1" and so on in array order. Duplicate certificates therefore get
         // separate entries, and an empty array yields an empty store.
         keystore.setCertificateEntry(""+aliasIndex++, cert);
      }
      
      return keystore;
   }
}
