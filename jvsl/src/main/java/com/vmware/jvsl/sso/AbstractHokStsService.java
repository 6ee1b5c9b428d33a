/*
 * Issues holder-of-key SAML tokens from a single cached key pair whose certificate is checked on
 * every use. Subclasses only supply createKeyPair; getKeyPair caches the result under a read/write
 * lock and replaces it once the certificate would be invalid 30 minutes from now. Every STS call
 * builds a fresh client from the inherited endpoint and trust anchors plus a holder-of-key config
 * made from the current pair, and wraps any failure in SsoException. Token-by-token and renewal
 * first require the given token to be confirmed by the current certificate, because replacing the
 * key pair leaves tokens issued for the old one unusable.
 */
package com.vmware.jvsl.sso;

import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;

import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.security.auth.x500.X500PrivateCredential;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to abstract certificate creation. It caches key pair to be
 * reused in all further tokens.
 *
 */
public abstract class AbstractHokStsService extends BearerStsService
implements HokStsService {

    private static final Logger log = LoggerFactory
            .getLogger(AbstractHokStsService.class);

    /**
     * Lifetime passed to the token spec builder: 24 * 60 * 60 = 86400, which is one day if the
     * builder counts seconds, as renewToken's lifetimeInSec does.
     */
    private static final long HOK_TOKEN_LIFETIME = 24 * 60 * 60;

    /**
     * Built once and shared by all calls; its tokens are delegable and renewable, which
     * getTokenByToken and renewToken rely on when they reuse a token.
     */
    private static final TokenSpec HOK_TOKEN_SPEC = new TokenSpec.Builder(
            HOK_TOKEN_LIFETIME)
            .delegationSpec(new TokenSpec.DelegationSpec(true)).renewable(true)
            .createTokenSpec();

    /**
     * Minimum remaining validity of the key pair certificate. A certificate
     * that expires within this time is treated as invalid and the key pair is
     * replaced.
     */
    protected static final long CERT_LIFETIME_DEADLINE_MILLIS = TimeUnit.MINUTES
            .toMillis(30);

    /**
     * Creates a service that always uses the given certificate and private key.
     *
     * @param stsEndpoint
     *            - IDP service endpoint and its server certificate.
     * @param signingCertificateChain
     *            - Trust anchors for the token being issued.
     * @param samlTokenSigningCertificate
     *            - certificate of the holder-of-key key pair.
     * @param samlTokenSigningPrivateKey
     *            - private key of the holder-of-key key pair.
     *
     * @return instance of the {@link AbstractHokStsService}
     */
    public static AbstractHokStsService createHokStsService(
            PlatformService stsEndpoint,
            X509Certificate[] signingCertificateChain,
            final X509Certificate samlTokenSigningCertificate,
            final PrivateKey samlTokenSigningPrivateKey) {
        // The anonymous subclass returns a new credential wrapping the same certificate and key on
        // every call, so replacing the cached pair never changes the credentials actually used.
        return new AbstractHokStsService(stsEndpoint, signingCertificateChain) {
            @Override
            protected X500PrivateCredential createKeyPair() {
                return new X500PrivateCredential(samlTokenSigningCertificate, samlTokenSigningPrivateKey);
            }
        };
    }

    /**
     * Guards keyPair: readers share the read lock, and only a replacement takes the write lock.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Null until first requested; after that it is replaced only while the write lock is held.
     */
    private X500PrivateCredential keyPair;

    /**
     * Constructor of the {@link AbstractHokStsService}.
     *
     * @param stsEndpoint
     *            - IDP service endpoint and its server certificate.
     * @param clientTrustAnchors
     *            - Trust anchors for the token being issued.
     */
    public AbstractHokStsService(PlatformService stsEndpoint,
            X509Certificate[] clientTrustAnchors) {
        super(stsEndpoint, clientTrustAnchors);
    }

    /**
     * Get a hok token using the client certificate. Use it as a starting point of
     * all further tokens. <br/>
     * <b>Note:</b> try to keep the number of token sessions limited by using
     * getTokenByToken with a specified {@link TokenSpec}.
     */
    @Override
    public SamlToken getToken(TokenSpec tokenSpec) {
    		// acquire hok token with cert
        return acquireTokenByCertificate(tokenSpec);
    }

    /**
     * Get a hok token using an existing hok token. If issuing a token using the
     * hok token fails because of a mismatch between the token and the current
     * certificate, the operation is retried once with a newly acquired token.
     *
     */
    @Override
    public SamlToken getTokenByToken(TokenSpec tokenSpec) {
        // getToken() acquires a fresh token by certificate with the current key pair, so a
        // mismatch here means the pair was replaced between that call and the certificate check
        // inside acquireTokenByToken.
        try {
          // acquire hok token with previous token
            return acquireTokenByToken(this.getToken(), tokenSpec);
        } catch (HokCertMismatchException e) {
            log.warn("Failed to acquire token by token (will retry with new keyPair)", e);
            // The second attempt gets another fresh token; a further mismatch is wrapped in
            // SsoException rather than retried again.
            try {
              // retry with a token acquired for the current keypair
                return acquireTokenByToken(this.getToken(), tokenSpec);
            } catch (HokCertMismatchException e1) {
                throw new SsoException("Failed to acquire token by token", e1);
            }
        }
    }

    /**
     * Get the private key associated with the hok token.
     *
     */
    @Override
    public PrivateKey getPrivateKey() {
        return getKeyPair().getPrivateKey();
    }

    /**
     * Get the certificate of the private key.
     *
     */
    @Override
    public X509Certificate getCertificate() {
        return getKeyPair().getCertificate();
    }

    /**
     * Get the hok token specification.
     */
    @Override
    public TokenSpec getDefaultTokenSpec() {
        return HOK_TOKEN_SPEC;
    }

    /**
     * Get a keypair that's either new or valid for a while.
     *
     */
    protected final X500PrivateCredential getKeyPair() {
        lock.readLock().lock();
        // Remembers which pair was checked, so the write path can tell whether another thread has
        // already replaced it.
        X500PrivateCredential seenPair = keyPair;
        try {
            if ((keyPair != null)
                    && isCertificateValid(keyPair.getCertificate())) {
                return keyPair;
            }
        } finally {
            lock.readLock().unlock();
        }

        // The read lock is released first because a ReentrantReadWriteLock cannot upgrade a held
        // read lock to a write lock.
        lock.writeLock().lock();
        try {
            // Recreate the pair when there is none, when no other thread has replaced the pair
            // seen under the read lock, or when that replacement is itself invalid. Otherwise
            // reuse the pair another thread just created, so concurrent callers replace an
            // expiring pair only once.
            if ((keyPair == null) || ((seenPair == keyPair)
                    || !isCertificateValid(keyPair.getCertificate()))) {
                keyPair = createKeyPair();
            }
            return keyPair;
        } finally {
            lock.writeLock().unlock();
        }
    }

    private boolean isCertificateValid(X509Certificate cert) {
        try {
            // checkValidity throws if the certificate is expired or not yet valid at now plus 30
            // minutes; for example, a certificate that expires in 20 minutes is already treated as
            // invalid.
            cert.checkValidity(new Date(System.currentTimeMillis() +
                    CERT_LIFETIME_DEADLINE_MILLIS));
            return true;
        } catch (CertificateException e) {
            log.warn("Certificate {} is invalid.", cert, e);
            return false;
        }
    }

    /**
     * This method returns a (new) keypair. The provided keypair has to be valid
     * for some time in the future.
     *
     */
    protected abstract X500PrivateCredential createKeyPair();

    /**
     * Get hok config
     *
     * @return hok config that can be used to connect to the STS
     */
    protected SecurityTokenServiceConfig.HolderOfKeyConfig createHokConfig() {
        X500PrivateCredential pair = getKeyPair();
        return new SecurityTokenServiceConfig.HolderOfKeyConfig(pair.getPrivateKey(),
                pair.getCertificate(), null);
    }

    // acquire hok token with the client certificate
    private SamlToken acquireTokenByCertificate(TokenSpec tokenSpec) {
        try {
            // A new STS client is built for each call from the current key pair, so a replaced
            // pair takes effect on the next request.
            SecurityTokenService stsClient = createStsClient(endpoint,
                    signingCerts, createHokConfig());
            SamlToken token = stsClient.acquireTokenByCertificate(tokenSpec);
            log.info("Acquired token {} by cert", token.getId());
            return token;
        } catch (Exception e) {
            log.error("Failed to acquire token", e);
            throw new SsoException(e);
        }
    }

    /**
     * Acquire hok token with an existing hok token
     *
     * @param delegableHokToken
     *            delegable hok token.
     * @param tokenSpec
     *            token configuration.
     *
     * @return the acquired hok saml token
     *
     * @throws HokCertMismatchException
     *             In case the provided token was issued for another
     *             certificate.
     */
    protected SamlToken acquireTokenByToken(SamlToken delegableHokToken,
            TokenSpec tokenSpec) throws HokCertMismatchException {
        // This check runs before the STS is contacted; getCertificate may itself replace the key
        // pair, which then makes an older token mismatch.
        if (!getCertificate()
                .equals(delegableHokToken.getConfirmationCertificate())) {
            throw new HokCertMismatchException();
        }

        try {
            SecurityTokenService stsClient = createStsClient(endpoint,
                    signingCerts, createHokConfig());
            SamlToken token = stsClient.acquireTokenByToken(delegableHokToken,
                    tokenSpec);
            log.info("Acquired token {} by token {}", token.getId(),
                    delegableHokToken.getId());
            return token;
        } catch (Exception e) {
            log.error("Failed to acquire token", e);
            throw new SsoException(e);
        }
    }

    @Override
    public SamlToken renewToken(SamlToken hokToken, long lifetimeInSec) {
        // Unlike acquireTokenByToken, a mismatch here throws IllegalArgumentException, not a
        // checked exception the caller can retry on.
        if (!getCertificate()
                .equals(hokToken.getConfirmationCertificate())) {
            throw new IllegalArgumentException("hokToken");
        }

        try {
            SecurityTokenService stsClient = createStsClient(endpoint,
                    signingCerts, createHokConfig());
            SamlToken token = stsClient.renewToken(hokToken, lifetimeInSec);
            log.info("Renewed token {} from token {}", token.getId(),
                    hokToken.getId());
            return token;
        } catch (Exception e) {
            log.error("Failed to renew token", e);
            throw new SsoException(e);
        }
    }
}
