/*
 * Logs in to VC with a SAML token requested fresh from a HokStsService on each doLogin, signing
 * the request with that service's private key. doLogin and doCleanup are both synchronized on the
 * handler. Once doCleanup marks the handler stopped, further logins fail with
 * IllegalStateException, and the last session manager that logged in successfully is logged out
 * exactly once.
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

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that decorates the LoginHandler doLogin method in order to authenticate
 * with a SAML token instead of credentials.
 *
 * It uses a HokStsService (Holder-Of-Key Secure Token Service).
 *
 * See class HokStsService for more details.
 *
 */
public class TokenLoginHandler implements LoginHandler {
   private static final Logger LOGGER = LoggerFactory.getLogger("jvsl.sessions");

   private final String locale;
   private final HokStsService stsService;
   protected SessionManager sessionManager;
   /**
    * Set once by doCleanup and never reset, so a stopped handler cannot be reused.
    */
   private boolean stopped = false;

   public TokenLoginHandler(final HokStsService stsService, final String locale) {
      this.locale = locale;
      this.stsService = stsService;
   }

   @Override
   public synchronized UserSession doLogin(final SessionManager sessionManager,
         VcConnectionContext ctx) throws ExecutionException {
      if (stopped) {
         throw new IllegalStateException("Login handler is stopped.");
      }

      // A new token is requested on every login rather than cached in this class.
      final SamlToken token = stsService.getToken();
      final RequestContextImpl requestContext = new RequestContextImpl();
      requestContext.setSignInfo(new SignInfoImpl(stsService.getPrivateKey(), token));
      ((Stub) sessionManager)._setRequestContext(requestContext);
      LOGGER.info("loginByToken (id:{}; exp:{}}) with sessionManager {}", token.getId(), token.getExpirationTime(),
            sessionManager);

      UserSession session;
      try {
         session = sessionManager.loginByToken(locale);
         // Recorded only after loginByToken succeeds, so doCleanup logs out only a session that
         // was actually established.
         this.sessionManager = sessionManager;
      } catch (InvalidLocale | InvalidLogin e) {
         LOGGER.warn("Failed to login in VC with token: ", e);
         throw new ExecutionException(e);
      }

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
      LOGGER.info("Stopping login handler.");

      // No logout is sent when no login ever succeeded.
      if (sessionManager == null) {
         return;
      }

      LOGGER.info("Invoking VC Session manager 'logout'");
      sessionManager.logout();
      sessionManager = null;
   }
}
