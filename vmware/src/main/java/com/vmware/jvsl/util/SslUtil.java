/*
 * Converts between certificate forms and fingerprint formats: DER certificates to PEM text, PEM
 * text back to X.509 certificates, and certificates to digest thumbprints written either as
 * colon-separated uppercase hex pairs or as Base64. The string-based thumbprint methods first
 * parse PEM through convertPemToX509Certificate and then hash the DER bytes, while the pattern
 * checks recognise the hex form that calcThumbprint produces for 20- and 32-byte digests.
 * getServerCert opens an HTTPS connection to read a server's certificate chain, using the caller's
 * trust managers when given and otherwise the accept-all manager together with a hostname verifier
 * that returns true.
 */
package com.vmware.jvsl.util;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.binary.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SslUtil {
    private static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERT = "-----END CERTIFICATE-----";
    private static final Logger log = LoggerFactory.getLogger(SslUtil.class);
    
    public static final String SHA1 = "SHA1";
    public static final String SHA256 = "SHA-256";
    public static final String DEFAULT_DIGEST_ALG = SHA256;
    public static final String SHA256_OF_EMPTY_BUFFER = "E3B0C44298FC1C149AFBF4C8996FB92427AE41E4649B934CA495991B7852B855";
    public static final int PEM_CHARS_PER_LINE = 64;
    
    private SslUtil() {}
    
    /**
     * This method base64 encodes binary content of cert, cuts it into lines of 64 chars each. 
     * Prepends -----BEGIN CERTIFICATE----- and appends -----END CERTIFICATE----- to it``
     * @param cert X.509 certificate in DER binary encoding.
     * @return
     * @throws CertificateEncodingException 
     */
    public static String digestCertInPEMEncoding(Certificate cert) throws CertificateEncodingException {
       Base64 base64Encoder = new Base64();
       byte[] encoded = base64Encoder.encode(cert.getEncoded());
       
       StringBuilder resultBuilder = new StringBuilder();
       // An empty encoding yields an empty string with no BEGIN or END markers.
       if (encoded.length > 0) {
          resultBuilder.append(String.format("%s\n", BEGIN_CERT));
          
          int bytesInLine = 0;
          for(byte currentByte : encoded) {
             char charToAppend = (char)currentByte;
             // A newline is written only before the 65th, 129th and later characters, so the body
             // ends without a break; 130 encoded characters give lines of 64, 64 and 2, and
             // bytesInLine restarts at 1 because the character after the break already counts.
             if (bytesInLine < PEM_CHARS_PER_LINE) {
                resultBuilder.append(charToAppend);
                ++bytesInLine;
             } else {
                resultBuilder.append("\n");
                resultBuilder.append(charToAppend);
                bytesInLine = 1;
             }
          }
          
          resultBuilder.append(String.format("\n%s", END_CERT));
       }
       return resultBuilder.toString();
    }

    public static String calcThumbprint(Certificate cert)
            throws NoSuchAlgorithmException, CertificateEncodingException {
        return calcThumbprint(cert, SHA1);
    }

    public static String calcThumbprint(Certificate cert, String algorithm)
            throws NoSuchAlgorithmException, CertificateEncodingException {
        MessageDigest shaDigester = MessageDigest.getInstance(algorithm);
        shaDigester.update(cert.getEncoded());
        byte[] thumbprintAsBytes = shaDigester.digest();
        // Each byte becomes two uppercase hex digits and the pairs are joined with colons, so
        // bytes 0x0A, 0xFF give "0A:FF"; a SHA1 digest gives 20 pairs, the form isSHA1Thumbprint
        // accepts.
        String[] thumbprintAsArray = StringUtil.toHexString(thumbprintAsBytes);

        StringBuilder thumbBuilder = new StringBuilder();
        if (thumbprintAsArray.length > 0) {
            for (int i=0; i<thumbprintAsArray.length-1; i++) {
                thumbBuilder.append(String.format("%s:", thumbprintAsArray[i]));
            }
            thumbBuilder.append(thumbprintAsArray[thumbprintAsArray.length-1]);
        }

        return thumbBuilder.toString();
    }
 
    public static String calcBase64Thumbprint(String pemCertificate,
            String algorithm, boolean throwOnError) {
        try {
            // decode raw data and convert to x509 certificate:
            X509Certificate certificate = convertPemToX509Certificate(pemCertificate);

            MessageDigest shaDigester = MessageDigest.getInstance(algorithm);
            shaDigester.update(certificate.getEncoded());

            // The digest is Base64-encoded rather than hex, so the result has no colons and does
            // not match the isSHA1Thumbprint or isSHA2Thumbprint patterns.
            byte[] thumbprintAsBytes = Base64.encodeBase64(shaDigester.digest());
            return new String(thumbprintAsBytes);
        } catch (Exception e) {
            // Unlike the hex variant for PEM strings, this logs only when it does not rethrow;
            // both turn any failure, including an unknown algorithm or bad PEM, into a
            // RuntimeException or a null result.
            if (throwOnError) {
                throw new RuntimeException(e);
            } else {
                log.error("failed to calculate " + algorithm + " thumbprint", e);
            }
        }
        return null;
    }

    public static String calcThumbprint(String pemCertificate, String algorithm, boolean throwOnError) {
        try {
            X509Certificate cert = convertPemToX509Certificate(pemCertificate);
            return calcThumbprint(cert, algorithm);
        } catch (Exception e) {
            log.error("failed to calculate " + algorithm + " thumbprint", e);
            if (throwOnError) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }
    
    public static X509Certificate convertPemToX509Certificate(String pem) throws CertificateException {
        // remove footer and header from pem cert if it exists:
        if (pem.indexOf(BEGIN_CERT) >= 0) {
            // Text before the BEGIN marker and from the END marker on is dropped; a BEGIN marker
            // with no END marker makes substring throw StringIndexOutOfBoundsException, while
            // input without a BEGIN marker is decoded as bare Base64.
            pem = pem.substring(pem.indexOf(BEGIN_CERT) + BEGIN_CERT.length(), 
                                pem.indexOf(END_CERT));
        }
        byte[] decoded = Base64.decodeBase64(pem);

        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        // The cast holds because an X.509 factory produces X509Certificate objects; bytes that do
        // not decode to a certificate surface as CertificateException.
        return (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(decoded));
    }

    public static boolean isSHA1Thumbprint(String thumbprint) {
        boolean isSHA1 = false;
        if (thumbprint != null) {
            // 20 hex byte pairs separated by ':'
            Pattern pattern = Pattern.compile("^([\\p{XDigit}]{2}:){19}[\\p{XDigit}]{2}$");
            Matcher matcher = pattern.matcher(thumbprint);
            isSHA1 = matcher.matches();
        }
        return isSHA1;
    }

    public static boolean isSHA2Thumbprint(String thumbprint) {
        boolean isSHA2 = false;
        if (thumbprint != null) {
            // 32 hex byte pairs separated by ':'
            Pattern pattern = Pattern.compile("^([\\p{XDigit}]{2}:){31}[\\p{XDigit}]{2}$");
            Matcher matcher = pattern.matcher(thumbprint);
            isSHA2 = matcher.matches();
        }
        return isSHA2;
    }

    /**
     * Connect to the remote server and return its certificate chain.
     */
    public static X509Certificate[] getServerCert(String address, int port, TrustManager... trustManagers)
            throws Exception {

        // Use the trust manager mechanism, if provided
        boolean secure = trustManagers.length > 0;
        // With no trust managers supplied, the chain is read through the accept-all manager, and
        // the hostname verifier is replaced further down.
        if (!secure) {
            trustManagers = new TrustManager[] {getAcceptAllTrustManager()};
        }

        // Without the caller's trust managers the connect isn't secure, so any hostname is accepted
        HostnameVerifier dummyHostVerifier = new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };

        // The protocol name comes from DefaultConfiguration; null key managers and a null random
        // source leave those to the JSSE defaults.
        SSLContext sslContext = SSLContext.getInstance(DefaultConfiguration.getInstance().getSslContextProtocol());
        sslContext.init(null, trustManagers, null);

        // Open the connection
        URL url = new URL("https", address, port, "");
        HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
        con.setSSLSocketFactory(sslContext.getSocketFactory());
        if (!secure) {
            con.setHostnameVerifier(dummyHostVerifier);
        }
        // Certificates are read only after connect has completed the handshake, and disconnect in
        // the finally block releases the connection whether or not the copy succeeds.
        con.connect();

        try {
            // Store the chain in our own array
            Certificate[] certChain = con.getServerCertificates();
            X509Certificate[] result = new X509Certificate[certChain.length];
            // System.arraycopy throws ArrayStoreException if any chain entry is not an
            // X509Certificate.
            System.arraycopy(certChain, 0, result, 0, certChain.length);
            return result;
        } finally {
            con.disconnect();
        }
    }

    public static TrustManager getAcceptAllTrustManager() {

        return new X509TrustManager() {

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Accept anything, do nothing
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Accept anything, do nothing
            }
        };
    }

    public static String hex2base64Safe(final String hexString) {
        if (hexString == null) {
            return null;
        }

        try {
            // Colons are stripped so a thumbprint like "0A:FF" decodes to bytes 0x0A 0xFF, which
            // encode unchunked to "Cv8="; odd-length or non-hex input raises DecoderException and
            // yields null.
            return StringUtils.newStringUtf8(Base64.encodeBase64(
                Hex.decodeHex(hexString.replaceAll(":", "").toCharArray()),
                false
            ));
        } catch (DecoderException e) {
            return null;
        }
    }
}
