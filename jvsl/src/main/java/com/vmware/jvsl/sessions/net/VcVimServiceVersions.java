/*
 * Fetches the list of API versions that a VC publishes at /sdk/vimServiceVersions.xml over HTTPS
 * and chooses the VC and PBM VMODL versions to use. getSupportedApiVersion calls
 * parseVimServiceVersions, which builds the URL, opens a connection through getConnection, reads
 * the body and returns the text of every "version" element in document order. The first listed
 * version that the local VMODL version map recognises wins. getSupportedPbmVersion works on its
 * own: it walks the PBM version list for the first entry whose vim parent is compatible with a VC
 * version supplied by the caller. During the handshake the server is trusted if its chain
 * validates against hmsTrustStore or if its leaf SHA-256 thumbprint matches the configured one.
 */
package com.vmware.jvsl.sessions.net;

import com.vmware.jvsl.util.CertificateValidator;
import com.vmware.jvsl.util.DefaultConfiguration;
import com.vmware.jvsl.util.InetUtil;
import com.vmware.jvsl.util.SslUtil;
import com.vmware.jvsl.util.VmodlVersions;
import com.vmware.vim.binding.pbm.version.versions;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Configurable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class talks to the VC instance and determines which VC API version and
 * which PBM API versions are supported.
 */
@Configurable
public class VcVimServiceVersions {
   /**
    * Logs go to the shared "jvsl.sessions" category rather than a per-class logger.
    */
   private static final Logger LOG = LoggerFactory.getLogger("jvsl.sessions");
   /**
    * 5 * 1000 = 5000 milliseconds, applied only to establishing the connection in getConnection.
    */
   private static final int CONNECTION_TIMEOUT = 5 * 1000;

   /**
    * Path of the VC's supported service versions document.
    */
   private static final String VIM_SERVICE_VERSIONS = "/sdk/vimServiceVersions.xml";

   /**
    * Hms trust store - auto-wired.
    */
   @Resource(name = "hmsTrustStore")
   private KeyStore hmsTrustStore;

   /**
    * Factory for the XML document builders.
    */
   private final DocumentBuilderFactory factory;

   private final String vcAddress;
   private final int vcPort;
   /**
    * Compared case-insensitively with the SHA-256 thumbprint of the server's leaf certificate,
    * both in the trust manager and in the hostname verifier.
    */
   private final String vcThumbprint;

   /**
    * Constructor.
    * 
    * @param vcAddress VC ip address/hostname
    * @param vcPort VC port
    * @param vcThumbprint Thumbprint that will be used to verify the certificate we receive
    *                     if certificate or thumbprint fails validation with
    *                     HMS trust store.
    */
   public VcVimServiceVersions(String vcAddress, int vcPort, String vcThumbprint) {
      // Only the address and thumbprint are checked; the port goes into the URL unchecked.
      if(vcAddress == null || vcThumbprint == null)
         throw new IllegalArgumentException("Configuration issue - either VC address or thumbprint is null.");

      this.vcAddress = vcAddress;
      this.vcPort = vcPort;
      this.vcThumbprint = vcThumbprint;

      // One factory per instance; parseVimServiceVersions asks it for a fresh DocumentBuilder on
      // every call.
      factory = DocumentBuilderFactory.newInstance();
      try {
         factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
         // keep external entities and DTDs out of the parsed response
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch(ParserConfigurationException pce) {
         // Wrapped as unchecked, so a parser that rejects any of these features makes construction
         // fail outright.
         throw new RuntimeException(pce);
      }
   }

   /**
    * Get the most recent supported VMODL version by the VC.
    * 
    * @return the version class of the VC VMODL version to use
    */
   public Class<?> getSupportedApiVersion() {
      final VmodlVersionMap versionMap = VmodlVersionMap.Factory.getVmodlVersionMap();
      VmodlVersion jvslVersion = versionMap.getVersion(VmodlVersions.getVcVmodlVersion());
      // Version strings reported by the server are looked up in the namespace of the client's own
      // VC version.
      String namespace =  jvslVersion.getNamespace();

      try {
         // parseVimServiceVersions wraps every failure, network or parsing, in a RuntimeException,
         // which the catch below turns into the fallback.
         List<String> versions = parseVimServiceVersions();
         // The server's order decides the preference: for a list A, B, C where the map knows only
         // B and C, B is returned.
         for (String currentVersion: versions) {
            LOG.debug("Checking VC VMODL version '" + currentVersion + "'");
            VmodlVersion serverVersion = versionMap.findVersion(namespace, currentVersion, true);
            // Null means the client has no binding for that server version, so the next one is
            // tried.
            if (serverVersion != null)
            {
               LOG.info("Using VC VMODL version '" + serverVersion.getVersionId() + "'");
               return serverVersion.getVersionClass();
            }
         }
      } catch (Exception e) {
         LOG.error("Failed getting VC VMODL version from VC", e);
      }

      // Reached on an empty list, on no match, or after any exception.
      LOG.warn("No suitable VC VMODL version found. Using '" + jvslVersion.getVersionId() + "' instead.");
      return jvslVersion.getVersionClass();
   }

   /**
    * Get the first PBM VMODL version, in list order, that is compatible with the VC API version.
    * 
    * @param   vcApiVersion the VC VMODL version
    * @return  the VmodlVersion instance of the most suitable PBM version.
    */
   VmodlVersion getSupportedPbmVersion(VmodlVersion vcApiVersion) {
      final VmodlVersionMap versionMap = VmodlVersionMap.Factory.getVmodlVersionMap();
      // The built-in PBM version, returned only when no listed entry fits.
      VmodlVersion jvslVersion = versionMap.getVersion(VmodlVersions.getPbmVmodlVersion());

      // try the PBM API versions in list order
      for(Class<?> api: versions.PBM_VERSIONS_LIST) {

         //  get the PBM version that corresponds to the vmodl version
         VmodlVersion pbmVersion = versionMap.getVersion(api);

         //  get the vim version know to the PBM client
         VmodlVersion pbmSuitedVimVmodl =
               pbmVersion.getParentVersion()
                         .stream()
                         .filter(vmodlVersion -> vmodlVersion.getNamespace().startsWith("vim"))
                         .findFirst()
                         .orElse(null);
         // PBM versions with no parent in a "vim" namespace cannot be matched against the VC and
         // are skipped.
         if(pbmSuitedVimVmodl == null) {
            continue;
         }

         //  check if we have the chance to interact with both PBM and VC
         if(vcApiVersion.isCompatible(pbmSuitedVimVmodl)){
            // The first compatible entry in PBM_VERSIONS_LIST order is returned, so the list order
            // sets the preference.
            return pbmVersion;
         }
      }

      // fall back to the jvsl one
      LOG.warn("No suitable PBM VMODL version found. Using '" + jvslVersion.getVersionId() + "' instead.");
      // Returned without checking it against vcApiVersion.
      return jvslVersion;
   }

   /**
    * The cast to HttpsURLConnection requires an https URL; constructVcVersionsUrl always builds
    * one.
    */
   private HttpURLConnection getConnection(final String url, final String thumbprint) throws Exception {
      final URL u = new URL(url);
      final URLConnection connection = u.openConnection();
      final HttpsURLConnection sslConn = ((HttpsURLConnection)connection);

      // hostname verification uses the platform default; a certificate matching the
      // configured thumbprint is accepted for the configured VC as well
      final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
      // The default verifier is tried first. If it refuses, the host is still accepted when the
      // leaf certificate's thumbprint equals the configured one.
      sslConn.setHostnameVerifier(new HostnameVerifier() {
         @Override
         public boolean verify(final String hostname, final SSLSession session) {
            if (defaultVerifier.verify(hostname, session)) {
               return true;
            }
            try {
               final Certificate[] peer = session.getPeerCertificates();
               // Only the leaf certificate is examined; an empty chain or a non-X.509 leaf yields
               // false.
               if (peer.length > 0 && peer[0] instanceof X509Certificate) {
                  final String actualThumbprint =
                        SslUtil.calcThumbprint((X509Certificate) peer[0], "SHA-256");
                  return vcThumbprint.equalsIgnoreCase(actualThumbprint);
               }
            } catch (final Exception e) {
               // Any failure while reading or hashing the peer certificate counts as a mismatch.
               LOG.info("Failed to verify host name " + hostname + ". Error message: " + e.getMessage());
            }
            return false;
         }
      });

      // use the SSL context protocol from the client configuration
      final SSLContext sc = SSLContext.getInstance(DefaultConfiguration.getInstance().getSslContextProtocol());
      // The trust manager and SSL context belong to this connection alone; the JVM-wide defaults
      // are left unchanged.
      sc.init(null, new TrustManager[] {new X509TrustManager()
         {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType)
               throws CertificateException {
               // check HMS trust store first
               try {
                  // Any exception from validation, not only a trust failure, falls through to the
                  // thumbprint check below.
                  CertificateValidator.validate(u.getHost(), chain, hmsTrustStore);
                  return;
               } catch (final Exception e) {
                  LOG.info("Failed to validate certificate chain for " + u.getHost() +
                           " against HMS truststore. Error message: " + e.getMessage());
               }

               // fallback to cert thumbprint check
               String actualThumbprint;
               try {
                  // Hashes only chain[0], the server's leaf certificate.
                  actualThumbprint = SslUtil.calcThumbprint(chain[0], "SHA-256");
               } catch (final NoSuchAlgorithmException e) {
                  // Mapped to CertificateException so a missing algorithm aborts the handshake
                  // instead of escaping as another exception type.
                  throw new CertificateException(e);
               }
               // A mismatch here rejects the handshake, so getInputStream fails and the caller
               // falls back to its built-in version.
               if (!vcThumbprint.equalsIgnoreCase(actualThumbprint)) {
                  throw new CertificateException("Certificate thumbprint mismatch; expected: "
                                                 + vcThumbprint + ", but encountered: " + actualThumbprint);
               }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
               // validation is done against the HMS trust store in checkServerTrusted
               return new X509Certificate[]{};
            }
         }
      }, new SecureRandom());
      // Set before any I/O, because the socket factory must be in place before the handshake
      // starts.
      sslConn.setSSLSocketFactory(sc.getSocketFactory());
      connection.setRequestProperty("Accept", "text/xml, application/*+xml, application/xml, text/xml, application/*+xml");

      connection.setConnectTimeout(CONNECTION_TIMEOUT);

      // Returned unconnected; the handshake and request happen when parseVimServiceVersions calls
      // getInputStream.
      return (HttpURLConnection)connection;
   }

   /**
    * Constructs VC's API version URL.
    * @return string representing the URL
    * @throws MalformedURLException if the URL cannot be built
    */
   private String constructVcVersionsUrl() throws MalformedURLException{
      return new URL(
            "https",
            InetUtil.canonicalizeIpv6Address(vcAddress),
            vcPort,
            VIM_SERVICE_VERSIONS).
            toString();
   }

   /**
    * Parse the XML, containing VC supported API versions.
    *
    * @return the version ids listed by the VC
    */
   private List<String> parseVimServiceVersions() {
      try {
         String vcUrl = constructVcVersionsUrl();

         // DocumentBuilder instances are not thread-safe, so each call takes its own.
         DocumentBuilder builder = factory.newDocumentBuilder();
         URLConnection connection = getConnection(vcUrl, vcThumbprint);
         // The whole body is buffered as UTF-8 and parsed from a Reader, so any encoding declared
         // in the XML is not used to decode the bytes; the stream is closed once it is read.
         String content;
         try (InputStream in = connection.getInputStream()) {
            content = IOUtils.toString(in, StandardCharsets.UTF_8);
         }
         Document doc = builder.parse(new InputSource(new StringReader(content)));

         Element element = doc.getDocumentElement();
         // Matches "version" elements at any depth under the root, by exact tag name, in document
         // order.
         NodeList versionsList = element.getElementsByTagName("version");

         // A document with no "version" elements yields an empty list, which leads the caller to
         // fall back.
         List<String> result = new ArrayList<>(versionsList.getLength());
         for (int i = 0; i < versionsList.getLength(); ++i) {
            result.add(versionsList.item(i).getTextContent());
         }

         return result;
      } catch (final Exception e) {
         // Logged here with the VC address, then rethrown unchecked; getSupportedApiVersion
         // catches and logs it again.
         LOG.error("Unable to obtain vCenter API version for VC: " + vcAddress, e);
         throw new RuntimeException(e);
      }
   }
}
