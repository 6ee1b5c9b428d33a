/*
 * Logs into vCenter with a solution-user SAML token and keeps that token renewed in the
 * background. currentTokenTask holds the task that yields the next token. It starts as an STS
 * acquisition task. On success that task replaces itself with a RenewTokenTask, which holds the
 * token and schedules its renewal; on failure it replaces itself with a fresh acquisition task.
 * doLogin runs the current task, signs the SessionManager stub with the token and the private key,
 * and calls loginByToken. doCleanup sets stopped, which blocks further renewals, cancels the
 * pending renewal and logs out.
 */
package com.vmware.jvsl.sessions.net.impl.vc;

import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.InvalidLocale;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

import java.security.PrivateKey;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link LoginHandler} that renews a Solution User token in order to sign in VC.
 *
 */
public class SolutionUserLoginHandler implements LoginHandler {

   /**
    * The STS request runs only when getToken runs the task. It asks for a renewable, delegable
    * token lasting TOKEN_LIFETIME seconds.
    */
   private class TokenByCertificateTask extends FutureTask<SamlToken> {
      public TokenByCertificateTask(HokStsService stsService) {
         super(() -> stsService.getToken(
               new TokenSpec.Builder(TOKEN_LIFETIME).delegationSpec(new TokenSpec.DelegationSpec(true)).renewable(true)
                       .createTokenSpec()));
      }
      @Override
      protected void set(SamlToken samlToken) {
         super.set(samlToken);
         LOGGER.info("Acquired SU token id:{}; exp:{}", samlToken.getId(), samlToken.getExpirationTime());
         // The field is swapped after super.set, so whoever waits on this task still gets the
         // token. Later getToken calls get the RenewTokenTask, which returns the same token at
         // once.
         currentTokenTask = new RenewTokenTask(samlToken);
      }

      @Override
      protected void setException(Throwable t) {
         super.setException(t);
         LOGGER.warn("Failed to acquire SU token: ", t);
         // The current caller receives the exception stored in this task, and the next getToken
         // call starts a new STS request.
         currentTokenTask = new TokenByCertificateTask(stsService);
      }
   }

   private class RenewTokenTask extends FutureTask<SamlToken> {
      public RenewTokenTask(final SamlToken token) {
         // Running this task returns the held token without contacting the STS. Renewal happens
         // only in the scheduled job.
         super(() -> token);

         // After doCleanup no renewal is scheduled, which ends the renewal chain.
         if (stopped) {
            return;
         }

         renewTask = scheduledExecutor.schedule(() -> {
            try {
               LOGGER.info("Renewing SU token id:{}; exp:{}", token.getId(), token.getExpirationTime());

               final SamlToken newToken =
                     stsService.renewToken(token, TOKEN_LIFETIME);
               // Each renewal installs a new RenewTokenTask, which schedules the next renewal, so
               // the chain continues until stopped or a failure.
               currentTokenTask = new RenewTokenTask(newToken);

               LOGGER.info("SU token renewed id:{}; exp:{}", newToken.getId(), newToken.getExpirationTime());
            } catch (Throwable t) {
               LOGGER.warn("Failed to renew SU token: ", t);
               // After a renewal fails, no further renewal is scheduled until a fresh acquisition
               // by certificate succeeds.
               currentTokenTask = new TokenByCertificateTask(stsService);
            }
            return null;
         }, getRenewInterval(token), TimeUnit.SECONDS);

         // after the renew task is assigned
         // i.e. the assignment is finished (happens-before)
         // stopped is checked again because doCleanup() might have been called before the assignment
         if (stopped) {
            renewTask.cancel(false);
         }
      }
   };

   private static final Logger LOGGER = LoggerFactory.getLogger("jvsl.sessions");

   /**
    * 86400 seconds.
    */
   private static final long TOKEN_LIFETIME = TimeUnit.DAYS.toSeconds(1);
   /**
    * Renewal is scheduled this many seconds, 600, before the token expires.
    */
   private static final long RENEW_DEADLINE = TimeUnit.MINUTES.toSeconds(10);

   private final PrivateKey privateKey;
   private final String locale;
   private final HokStsService stsService;
   private final ScheduledExecutorService scheduledExecutor;
   protected SessionManager sessionManager;
   /**
    * Written from the scheduler thread and from the thread running the STS request, and read by
    * getToken, hence volatile.
    */
   private volatile FutureTask<SamlToken> currentTokenTask;
   private volatile ScheduledFuture<Void> renewTask;

   /**
    * A token that expires in 24 hours gives 86400 − 600 = 85800 seconds. One that expires in 5
    * minutes gives 300 − 600, which is clamped to 0, so renewal runs at once. An expired token
    * also gives 0.
    */
   private static long getRenewInterval(SamlToken token) {
      final Date exp = token.getExpirationTime();
      final long lifetimeMillis = exp.getTime() - System.currentTimeMillis();
      final long lifetimeSecs = TimeUnit.MILLISECONDS.toSeconds(lifetimeMillis);
      return Math.max(0, lifetimeSecs - RENEW_DEADLINE);
   }

   private volatile boolean stopped = false;

   public SolutionUserLoginHandler(PrivateKey privateKey, String locale, HokStsService stsService, ScheduledExecutorService scheduledExecutor) {
      this.privateKey = privateKey;
      this.locale = locale;
      this.stsService = stsService;
      this.scheduledExecutor = scheduledExecutor;

      currentTokenTask = new TokenByCertificateTask(stsService);
   }

   /**
    * The field is read once so that run and get use the same task even if its completion swaps the
    * field. FutureTask.run does nothing when the task is running or done, so callers share one STS
    * request and its result or exception.
    */
   SamlToken getToken() throws InterruptedException, ExecutionException {
      final FutureTask<SamlToken> task = currentTokenTask;
      task.run();
      return task.get();
   }

   @Override
   public synchronized UserSession doLogin(SessionManager sm, VcConnectionContext ctx) throws InterruptedException, ExecutionException {
      if (stopped) {
         throw new IllegalStateException("Solution user login handler is stopped.");
      }

      final SamlToken token = getToken();

      RequestContextImpl requestContext = new RequestContextImpl();
      // The sign info goes into the stub's request context, so loginByToken is sent with the token
      // and signed with the private key.
      requestContext.setSignInfo(new SignInfoImpl(privateKey, token));
      ((Stub)sm)._setRequestContext(requestContext);

      LOGGER.info("loginByToken (id:{}; exp:{}}) with sessionManager {}",
            token.getId(), token.getExpirationTime(), sm);
      final UserSession session;
      try {
         session = sm.loginByToken(locale);
         // Stored only after a successful login, so doCleanup logs out only an existing session.
         this.sessionManager = sm;
      } catch (InvalidLogin | InvalidLocale e) {
         LOGGER.warn("Failed to login in VC with SU token: ", e);
         throw new ExecutionException(e);
      }

      // These values replace the fixed ones that ConnectionHandlerImpl.doConnect put into the
      // context.
      ctx.setSessionId(session.getKey());
      ctx.setUsername(session.getUserName());
      ctx.setLocaleId(session.getLocale());

      return session;
   }

   @Override
   public synchronized void doCleanup() {
      if (stopped) {
         return;
      }
      stopped = true;

      LOGGER.info("Stopping SU login handler.");
      // cancel(false) does not interrupt a renewal that is already running. Such a run may still
      // install a RenewTokenTask, but that task sees stopped and schedules nothing.
      if (renewTask != null) {
         renewTask.cancel(false);
      }

      // Null when no login succeeded, so there is no session to log out.
      if (sessionManager == null) {
         return;
      }
      LOGGER.info("Invoking VC Session manager 'logout'");
      sessionManager.logout();
      sessionManager = null;
   }
}
