/*
 * Logs in to VC by signing the loginByToken request with a private key and a delegated SAML token,
 * and keeps that token renewed in the background. The constructor schedules an immediate renewal.
 * Each run replaces delegatedToken with the token returned by the STS service, then reschedules
 * itself for one day before the new expiry, or 30 seconds later after a failure. doLogin signs
 * with whatever token the volatile field holds at that moment, and doCleanup clears keepRenewing
 * and cancels the pending task to end the chain.
 */
package com.vmware.jvsl.sessions.net.impl.vc;

import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.InvalidLocale;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

import java.security.PrivateKey;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that decorates the LoginHandler.doLogin method in order to do a
 * loginByToken. It also keeps renewing the token.
 *
 */
public class SsoLoginHandler implements LoginHandler {
   public final static Logger log = LoggerFactory.getLogger("jvsl.sessions");

   // extend the token's life time by 48 hours
   private static final long EXTEND_LIFETIME_SEC = 2 * 24 * 3600L;

   // renew 1 day before
   private static final long RENEW_IN_MSEC = 24 * 3600 * 1000L;

   // try after half minute
   private static final long RENEW_RETRY_MSEC = 30 * 1000L;

   /**
    * Stored by doLogin; doCleanup logs its session out and clears it.
    */
   protected SessionManager sessionManager;
   protected final PrivateKey privateKey;
   protected final String locale;
   /**
    * Replaced by each successful renewal on the scheduler thread and read by doLogin on the
    * caller's thread, hence volatile.
    */
   protected volatile SamlToken delegatedToken;

   // volatile as it is set and read from different threads
   protected volatile ScheduledFuture<?> scheduledFuture;

   // keep renewing until keepRenewing turns false
   protected volatile boolean keepRenewing = true;

   public SsoLoginHandler(final PrivateKey privateKey, SamlToken delegatedToken, final HokStsService stsService,
                          final ScheduledExecutorService scheduledExecutor, final String locale) {
      this.privateKey = privateKey;
      this.delegatedToken = delegatedToken;
      this.locale = locale;

      // A delay of 0 runs the first renewal as soon as the executor picks it up, so a newly
      // supplied token is extended right away.
      scheduleRenewal(stsService, scheduledExecutor, 0);
   }

   private void scheduleRenewal(final HokStsService stsService,
                                final ScheduledExecutorService scheduledExecutor, long renewIn) {
      // Checked first, so a non-renewable token, including one returned by a renewal, is logged
      // once and never scheduled.
      if (!delegatedToken.isRenewable()) {
         log.info("Not a renewable token. Id: " + delegatedToken.getId() + ", subject: " + delegatedToken.getSubject());
         return;
      }

      if (!keepRenewing) {
         return;
      }

      scheduledFuture = scheduledExecutor.schedule(new Runnable() {
         @Override
         public void run() {
            // Checked again inside the task because doCleanup may run after scheduling but before
            // execution, and cancel(false) does not stop a task that has already begun.
            if (!keepRenewing) {
               return;
            }

            try {
               // renew it
               log.info("renewToken for " + delegatedToken.getSubject() + " (id:" + delegatedToken.getId() + "; exp:" +
                        delegatedToken.getExpirationTime() + ")");
               // The field changes only when renewal succeeds; on an exception the previous token
               // is kept and used for the retry.
               delegatedToken = stsService.
                     renewToken(delegatedToken, EXTEND_LIFETIME_SEC);
               if (log.isInfoEnabled()) {
                  log.info("Successfully renewed token for " + delegatedToken.getSubject() + " (id:" +
                           delegatedToken.getId() + "; exp:" + delegatedToken.getExpirationTime() + ")");
               }

               // The next delay comes from the renewed token's expiry; for example, a token now
               // expiring in 48 hours is renewed again in about 24 hours.
               scheduleRenewal(stsService, scheduledExecutor, renewIn());
            } catch (Exception e) {
               log.warn("SAML Token Renewal Failure", e);
               // Any exception, including one from the STS call, schedules a retry in 30 seconds;
               // retries continue until one succeeds or cleanup stops them.
               scheduleRenewal(stsService, scheduledExecutor, RENEW_RETRY_MSEC);
            }
         }
      }, renewIn, TimeUnit.MILLISECONDS);

      // cancel it immediately
      if (!keepRenewing) {
         // Handles doCleanup running while this method was scheduling: that call may have missed
         // the new future, so it is cancelled and the field cleared here.
         scheduledFuture.cancel(false);
         scheduledFuture = null;
      }
   }

   /**
    * @return number of millis from now till renew
    */
   private long renewIn() {
      // Milliseconds until expiry minus one day, clamped at zero; expiry 30 hours away gives 30h -
      // 24h = 6 hours (21,600,000 ms), while expiry 10 hours away is negative and becomes 0, so
      // renewal runs at once.
      long renewIn = delegatedToken.getExpirationTime().getTime() - System.currentTimeMillis() - RENEW_IN_MSEC;

      if (renewIn < 0) {
         renewIn = 0;
      }

      if (log.isInfoEnabled()) {
         log.info("Renewing " + delegatedToken.getSubject() + " in " + renewIn + " msec.");
      }

      return renewIn;
   }

   @Override
   public UserSession doLogin(SessionManager sessionManager,
                              VcConnectionContext ctx) throws InterruptedException,
                                                              ExecutionException {
      this.sessionManager = sessionManager;

      // create a signed request and set it on the sessionManager (live view)
      RequestContextImpl vlsiReqCtx = new RequestContextImpl();
      // Signs with the current delegatedToken, so a login after a renewal uses the renewed token.
      vlsiReqCtx.setSignInfo(new SignInfoImpl(privateKey, delegatedToken));
      ((Stub) sessionManager)._setRequestContext(vlsiReqCtx);

      UserSession session;
      try {
         log.info("loginByToken (id:" + delegatedToken.getId() + "; exp:" + delegatedToken.getExpirationTime() + ")" +
                  " to VC " + ctx.getVmomiClient().getBinding().getEndpointUri());
         // Both login faults are wrapped in ExecutionException, and ctx is updated only after a
         // successful login.
         session = sessionManager.loginByToken(locale);
      } catch (InvalidLogin e) {
         throw new ExecutionException(e);
      } catch (InvalidLocale e) {
         throw new ExecutionException(e);
      }

      // The session key, user name and locale from the server's reply are copied into the shared
      // context for later readers.
      ctx.setSessionId(session.getKey());
      ctx.setUsername(session.getUserName());
      ctx.setLocaleId(session.getLocale());

      return session;
   }

   @Override
   public void doCleanup() throws InterruptedException, ExecutionException {
      // do not renew anymore
      keepRenewing = false;

      // cancel currently scheduled future
      ScheduledFuture<?> theScheduledFuture = scheduledFuture;
      // Null when nothing was ever scheduled, for example when the token was not renewable.
      if (theScheduledFuture != null) {
         // will cancel if not started
         theScheduledFuture.cancel(false);
      }

      // log the session out and drop the session manager reference
      if (sessionManager != null) {
         sessionManager.logout();
         sessionManager = null;
      }
   }

   /*
    * Accessors to different parts of the DelegatedToken
    */
   public String getTokenId() {
      // These accessors read the volatile field, so they reflect the most recent renewal.
      return delegatedToken.getId();
   }

   public boolean getTokenRenewable() {
      return delegatedToken.isRenewable();
   }

   public Date getTokenExpirationTime() {
      return delegatedToken.getExpirationTime();
   }

}
