/*
 * Issues bearer SAML tokens from a username and password, and supplies the STS client factory that
 * the holder-of-key subclass reuses. Each request builds a new STS client from the stored endpoint
 * and token trust anchors, asks it for a token and logs the token ID. Any failure is wrapped in
 * SsoException, so callers see one unchecked exception type.
 */
package com.vmware.jvsl.sso;

import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;

import java.net.MalformedURLException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple implementation of the {@link StsService} interface that issues
 * Bearer tokens.
 *
 */
public class BearerStsService implements StsService {

    private static final Logger log = LoggerFactory
            .getLogger(BearerStsService.class);

    /**
     * 10 * 60 = 600, the lifetime given to the default token spec.
     */
    protected static final int DEFAULT_TOKEN_LIFETIME = 10 * 60;

    /**
     * Builds a new client on each call, with no username or password stored in it. A null
     * hokConfig gives the bearer flow and a non-null one the holder-of-key flow. Checked
     * exceptions such as MalformedURLException propagate to the callers, which wrap them in
     * SsoException.
     */
    protected static SecurityTokenService createStsClient(
            PlatformService stsEndpoint,
            X509Certificate[] signingCertificateChain,
            SecurityTokenServiceConfig.HolderOfKeyConfig hokConfig)
            throws MalformedURLException {
        // Create SecurityTokenService Config
        final SecurityTokenServiceConfig.ConnectionConfig connectionConfig = new SecurityTokenServiceConfig.ConnectionConfig(
                stsEndpoint.getUrl(), // SSO Service endpoint
                stsEndpoint.getCerts(),
                // Trust anchors of the SSO endpoint
                null, // username
                null, // password
                false // bTokenDelegationSupport
        );

        // Only the trust anchors and the optional hokConfig vary between calls; the
        // signing-certificate slot always stays null.
        final SecurityTokenServiceConfig stsConfig = new SecurityTokenServiceConfig(
                connectionConfig,
                signingCertificateChain, // Trust anchors for the token being
                // issued.
                null, // samlTokenSigningCertificate. Not needed here
                hokConfig
        );
        return DefaultSecurityTokenServiceFactory
                .getSecurityTokenService(stsConfig);
    }

    protected final PlatformService endpoint;

    protected final X509Certificate[] signingCerts;

    /**
     * Constructor of the {@link BearerStsService}.
     *
     * @param stsEndpoint
     *            - IDP service endpoint and its server certificate.
     * @param clientTrustAnchors
     *            - Trust anchors for the token being issued
     */
    public BearerStsService(PlatformService stsEndpoint,
            X509Certificate[] clientTrustAnchors) {
        // Both values are stored as given and read directly by subclasses; the array is not copied
        // here.
        this.endpoint = stsEndpoint;
        this.signingCerts = clientTrustAnchors;
    }

    /**
     * Get a simple bearer token. Not "holder-of-key".
     *
     */
    @Override
    public SamlToken getToken(String user, String password) {
        // Uses getDefaultTokenSpec, which subclasses override, so a holder-of-key subclass would
        // pass its delegable, renewable spec here.
        return getToken(user, password, getDefaultTokenSpec());
    }

    @Override
    public SamlToken getToken(String user, String password,
            TokenSpec tokenSpec) {
        try {
            SecurityTokenService stsClient = createStsClient(endpoint,
                    signingCerts,
                    null/*
                            * hokConfig (equals null means Bearer Flow instead
                            * of HoK)
                            */);
            SamlToken token = stsClient.acquireToken(user, password, tokenSpec);

            log.info("Acquired token {} for user {}", token.getId(), user);
            return token;
        } catch (Exception e) {
            log.error("Failed to acquire token", e);
            throw new SsoException(e);
        }
    }

    @Override
    public TokenSpec getDefaultTokenSpec() {
        // A new spec is built on every call rather than cached.
        return new TokenSpec.Builder(DEFAULT_TOKEN_LIFETIME).createTokenSpec();
    }
}
