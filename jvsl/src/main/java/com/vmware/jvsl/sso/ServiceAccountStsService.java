/*
 * Obtains holder-of-key SAML tokens from the token service by logging in as a service account
 * whose user name and Base64-encoded password are kept in a file. It also supplies a fresh
 * self-signed key and certificate through createKeyPair. getToken reads the file again on each
 * attempt, asks a client built from the base class state for a token and, when the password has
 * expired, has ServiceAccountUtils rotate it and rewrite the file before the next attempt. The
 * token spec is built once in the constructor and reused for every request.
 */
package com.vmware.jvsl.sso;

import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.AuthenticationFailedException;
import com.vmware.vim.sso.client.exception.PasswordExpiredException;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;
import javax.security.auth.x500.X500PrivateCredential;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceAccountStsService extends AbstractHokStsService {

    private static final Logger log = LoggerFactory.getLogger(ServiceAccountStsService.class);

    private static final String CERT_KEY_PAIR_ALG = "RSA";
    private static final String CERT_SIGNATURE_ALG = "SHA256WithRSA";
    private static final int CERT_KEY_SIZE = 2048;
    private static final String CERT_DN_NAME = "CN=HMSSA";
    /**
     * 365*5 is 1825 days, which TimeUnit turns into 157,680,000,000 milliseconds; leap days are
     * not counted.
     */
    private static final long CERT_LIFETIME_IN_MILLIS = TimeUnit.DAYS.toMillis(365*5);

    /**
     * Built once and shared by every getToken call.
     */
    private final TokenSpec defaultTokenSpec;
    private final PlatformService svcAccountmgmtEndpoint;
    /**
     * Path of the user:password file; it is read on every attempt and may be rewritten after a
     * password change, so its contents are never cached here.
     */
    private final String saCredentialsFile;

    public ServiceAccountStsService(PlatformService stsEndpoint, PlatformService svcAccountMgmtEndpoint, X509Certificate[] signingCerts,
                                    String saCredentialsFile, long defaultTokenLifetimeSec) {

        super(stsEndpoint, signingCerts);

        this.svcAccountmgmtEndpoint = svcAccountMgmtEndpoint;
        this.saCredentialsFile = saCredentialsFile;
        // The lifetime argument is in seconds; delegationSpec(true) and renewable(true) let the
        // issued token be delegated and renewed.
        this.defaultTokenSpec = new TokenSpec.Builder(defaultTokenLifetimeSec).delegationSpec(
                new TokenSpec.DelegationSpec(true))
                .renewable(true).createTokenSpec();
    }

    private static X500PrivateCredential generateSelfSignedCert(long lifeTimeMillis) throws Exception {

        KeyPairGenerator kpGen = KeyPairGenerator.getInstance(CERT_KEY_PAIR_ALG);
        kpGen.initialize(CERT_KEY_SIZE);
        KeyPair keyPair = kpGen.generateKeyPair();

        // The creation time in milliseconds serves as the serial number, so two certificates made
        // in the same millisecond share one.
        BigInteger certSerialNumber = BigInteger.valueOf(System.currentTimeMillis());
        ContentSigner contentSigner = new JcaContentSignerBuilder(CERT_SIGNATURE_ALG).build(keyPair.getPrivate());

        // The same principal is passed as issuer and subject, and the certificate is signed with
        // the pair's own private key, so it is self-signed.
        X500Principal issuer = new X500Principal(CERT_DN_NAME);
        long currTime = System.currentTimeMillis();
        Date startDate = new Date(currTime);
        Date endDate = new Date(currTime + lifeTimeMillis);

        // Both extensions are marked critical: BasicConstraints(false) rules out use as a CA, and
        // KeyUsage allows only digital signature and non-repudiation.
        X509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(issuer, certSerialNumber,
                startDate, endDate, issuer, keyPair.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));

        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(certBuilder.build(contentSigner));

        // The private key exists only in this returned object, and a new pair is made every time
        // this runs.
        return new X500PrivateCredential(certificate, keyPair.getPrivate());
    }

    @Override
    protected X500PrivateCredential createKeyPair() {
        try {
            // Any failure is logged and rethrown unchecked, because this override declares no
            // checked exceptions.
            return generateSelfSignedCert(CERT_LIFETIME_IN_MILLIS);
        } catch (Exception exc) {
            log.error("Unable to generate a certificate pair.", exc);
            throw new RuntimeException("Unable to generate new certificate pair.", exc);
        }
    }

    @Override
    public TokenSpec getDefaultTokenSpec() {
        return this.defaultTokenSpec;
    }

    @Override
    public SamlToken getToken() {

        // Declared outside the loop so the password-expired handler can pass on the credentials
        // that were just rejected.
        ServiceAccountUtils.CredentialsProvider cp = null;
        SamlToken token = null;

        // At most two attempts. A first authentication failure or a password change each lead to
        // one more try, which reloads the file. Example: attempt 0 gets PasswordExpiredException,
        // the password is rotated and stored, and attempt 1 reads the new one and breaks on
        // success.
        for (int i = 0; i < 2; i++) {

            try {
                cp = ServiceAccountUtils.CredentialsProvider.fromFile(saCredentialsFile);
                log.debug("Loaded SA credentials");
                // A new client is built for each attempt from the base class endpoint, signing
                // certificates and holder-of-key config.
                token = createStsClient(this.endpoint, this.signingCerts, createHokConfig())
                        .acquireToken(cp.getUser(), cp.getPass(), this.getDefaultTokenSpec());
                log.info("Acquired token {} with SA {}", token.getId(), cp.getUser());
                break;
            } catch (PasswordExpiredException e) {
                log.warn("SA password expired");
                try {
                    // Passes the rejected credentials; toFile skips the server call when the file
                    // already holds a different password, so concurrent rotations do not change it
                    // twice.
                    ServiceAccountUtils.changePassword(cp, this.svcAccountmgmtEndpoint, this.saCredentialsFile);
                    log.info("Changed SA password");
                } catch (Exception resetEx) {
                    Exceptions.logAsErrorAndThrow(log, "Failed to reset SA password",
                            new SsoException(resetEx));
                }
            } catch (AuthenticationFailedException e) {
                // Only the first authentication failure is retried; a second one is passed on
                // wrapped in an SsoException.
                if (i == 0) {
                    log.warn("Authentication failed (retrying)", e);
                    continue; // retry after one failed attempt
                }
                Exceptions.logAsErrorAndThrow(log, "Authentication failed",
                        new SsoException(e));
            } catch (Exception e) {
                Exceptions.logAsErrorAndThrow(log, "Failed to acquire token with SA",
                        new SsoException(e));
            }
        }

        // Null here means no attempt broke out with a token, for instance when both attempts ended
        // in a password change; a NullPointerException is then thrown.
        return Objects.requireNonNull(token, "token is null");
    }
}
