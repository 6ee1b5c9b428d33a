/*
 * Extends StsService with holder-of-key operations: acquiring tokens by certificate or by an
 * existing token, renewing tokens, and exposing the key pair that confirms them.
 */
package com.vmware.jvsl.sso;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The service to issue HoK Saml tokens.
 *
 */
public interface HokStsService extends StsService {

    /**
     * Get a hok token with the default token specification.
     *
     * @return a hok token.
     */
    default SamlToken getToken() {
        // Combines the two abstract methods, so implementations get a token with the default spec
        // for free. RenewingHokStsService overrides this to return its cached, renewed token
        // instead.
        return getToken(getDefaultTokenSpec());
    }

    /**
     * Get a hok token using the client certificate. Use it as a starting point of
     * all further tokens. <br/>
     * <b>Note:</b> try to keep the number of token sessions limited by using
     * getTokenByToken with a specified {@link TokenSpec}.
     *
     * @param tokenSpec
     *            the hok token specification.
     *
     * @return a hok token acquired with the client certificate.
     */
    SamlToken getToken(TokenSpec tokenSpec);

    /**
     * Get a hok token using an existing hok token.
     *
     * @param tokenSpec
     *            the hok token specification.
     *
     * @return a hok token using an existing hok token.
     */
    SamlToken getTokenByToken(TokenSpec tokenSpec);

    /**
     * Renew the hok token.
     *
     * @param token
     *            hok token to renew.
     * @param lifetime
     *            - requested lifetime
     */
    SamlToken renewToken(SamlToken token, long lifetime);

    /**
     * Get the private key associated with the hok token.
     *
     * @return the private key associated with the hok token.
     */
    PrivateKey getPrivateKey();

    /**
     * Get the certificate of the private key.
     *
     * @return the certificate of the private key.
     */
    X509Certificate getCertificate();
}
