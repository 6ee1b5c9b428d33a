/*
 * Keeps one holder-of-key token alive by swapping a FutureTask held in currentTokenTask. The first
 * task acquires a token by certificate when a caller of getToken runs it. On success it installs a
 * task that already holds the token and schedules its renewal 10 minutes before expiry, and each
 * renewal installs another such task. Any failure installs a fresh acquiring task, so the next
 * getToken retries. Operations other than the no-argument getToken are either passed to the
 * wrapped service or unsupported.
 */
package com.vmware.jvsl.sso;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service that issues Holder of Key tokens and periodically renews them to
 * ensure they don't expire. Renewals are scheduled on the given
 * ScheduledExecutorService.
 *
 */
public class RenewingHokStsService implements HokStsService {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(RenewingHokStsService.class);

    /**
     * Seconds before expiry at which renewal is scheduled: 10 * 60 = 600.
     */
    private static final long RENEW_DEADLINE = 10 * 60;

    /**
     * Remaining lifetime minus 600 seconds, never negative: a token expiring in 3600 s is renewed
     * in 3000 s, and one expiring in 300 s is renewed at once.
     */
    private static long getRenewInterval(SamlToken token) {
        long lifetimeMillis = token.getExpirationTime().getTime()
                - System.currentTimeMillis();

        long lifetimeSecs = TimeUnit.MILLISECONDS.toSeconds(lifetimeMillis);
        long renewIntervalInSecs = Math.max(0, lifetimeSecs - RENEW_DEADLINE);

        LOGGER.debug("Schedule token id:{} for renewal in {} secs", token.getId(),
                renewIntervalInSecs);

        return renewIntervalInSecs;
    }

    protected final AbstractHokStsService            hokStsService;
    private final ScheduledExecutorService       scheduledExecutor;
    /**
     * Volatile because getToken reads it on caller threads, while task completions and scheduled
     * renewals replace it on other threads.
     */
    protected volatile FutureTask<SamlToken> currentTokenTask;

    /**
     * Constructor of the renewing HoK STS service.
     *
     * @param hokStsService
     *            hok sts service that actually issues HoK Saml tokens
     * @param scheduledExecutor
     *            - scheduled executor for creating renewal tasks
     */
    public RenewingHokStsService(AbstractHokStsService hokStsService,
            ScheduledExecutorService scheduledExecutor) {
        this.hokStsService = hokStsService;
        this.scheduledExecutor = scheduledExecutor;
        this.currentTokenTask = new AcquireTokenTask();
    }

    /**
     * Hok token.
     *
     * @return saml token of the hok certificates.
     */
    @Override
    public final SamlToken getToken() {
        FutureTask<SamlToken> task = currentTokenTask;

        // This runs in the caller's thread. A FutureTask executes its callable only once, so after
        // the first caller this is a no-op, and concurrent callers block in get until that single
        // acquisition finishes.
        task.run();

        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread()
            .interrupt();

            throw new SsoException(e);
        } catch (ExecutionException e) {
            // The acquisition failure itself is rethrown, wrapped; by this point the task has
            // already installed a new acquiring task for the next call.
            throw new SsoException(e.getCause());
        }
    }

    @Override
    public SamlToken getToken(String user, String password) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SamlToken getToken(String user, String password, TokenSpec tokenSpec) {
        throw new UnsupportedOperationException();
    }

    /**
     * Tokens with a caller-chosen spec are not served here; getTokenByToken covers that case.
     */
    @Override
    public SamlToken getToken(TokenSpec tokenSpec) {
        throw new UnsupportedOperationException();
    }

    /**
     * Get a hok token using the current hok token. A mismatch between the
     * current token and the certificate is reported as an {@link SsoException}.
     *
     * @param tokenSpec
     *            the hok token specification.
     *
     * @return Acquire hok token with an existing hok token.
     */
    @Override
    public SamlToken getTokenByToken(TokenSpec tokenSpec) {
        try {
            return hokStsService.acquireTokenByToken(this.getToken(), tokenSpec);
        } catch (HokCertMismatchException e) {
            throw new SsoException("Failed to acquire token by token", e);
        }
    }

    /**
     * Renew the hok token.
     *
     * @param token
     *            hok token to renew.
     * @param lifetimeInSec
     *            - requested lifetime
     */
    @Override
    public SamlToken renewToken(SamlToken token, long lifetimeInSec) {
        return hokStsService.renewToken(token, lifetimeInSec);
    }

    /**
     * Get the private key associated with the hok token.
     *
     * @return the private key associated with the hok token.
     */
    @Override
    public PrivateKey getPrivateKey() {
        return hokStsService.getPrivateKey();
    }

    /**
     * Get the certificate of the private key.
     *
     * @return the certificate of the private key.
     */
    @Override
    public X509Certificate getCertificate() {
        return hokStsService.getCertificate();
    }

    @Override
    public TokenSpec getDefaultTokenSpec() {
        return hokStsService.getDefaultTokenSpec();
    }

    protected SamlToken doAcquireToken() {
        // Resolves to the wrapped service's default-spec getToken, which is an acquisition by
        // certificate.
        return hokStsService.getToken();
    }

    private class AcquireTokenTask extends FutureTask<SamlToken> {

        public AcquireTokenTask() {
            super(RenewingHokStsService.this::doAcquireToken);
        }

        /**
         * Completion hooks run after the callable finishes. Replacing currentTokenTask here makes
         * later getToken calls see the renewing task, while callers already waiting on this task
         * still get its result.
         */
        @Override
        protected void set(SamlToken samlToken) {
            super.set(samlToken);

            currentTokenTask = new RenewTokenTask(samlToken);
        }

        @Override
        protected void setException(Throwable t) {
            super.setException(t);

            LOGGER.warn("Failed to acquire token: ", t);

            // A new, unrun task lets the next getToken try again instead of rethrowing this cached
            // failure on every call.
            currentTokenTask = new AcquireTokenTask();
        }
    }

    @SuppressWarnings("synthetic-access")
    private class RenewTokenTask extends FutureTask<SamlToken> {
        public RenewTokenTask(SamlToken token) {
            // The callable only returns the known token, so running this task never contacts the
            // STS.
            super(() -> token);

            scheduledExecutor.schedule(() -> {
                try {
                    // Requests the same lifetime the token was issued with; for example, a start
                    // of 0 and an expiry of 86400000 ms gives 86400 s.
                    long tokenLifetimeMs = token.getExpirationTime().getTime()
                            - token.getStartTime().getTime();
                    SamlToken newToken = hokStsService.renewToken(token,
                            TimeUnit.MILLISECONDS.toSeconds(tokenLifetimeMs));

                    currentTokenTask = new RenewTokenTask(newToken);
                } catch (Throwable t) {
                    LOGGER.warn("Failed to renew token: ", t);

                    // After a failed renewal the token is dropped, and the next getToken acquires
                    // a new one by certificate.
                    currentTokenTask = new AcquireTokenTask();
                }
                return null; // (Return value is ignored.)
            }, getRenewInterval(token), TimeUnit.SECONDS);
        }
    }

}
