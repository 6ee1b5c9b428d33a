/*
 * Opens a VC session as the super user and then switches it to a named user. doLogin fetches a
 * SAML token from the STS, signs the session manager's requests with it and the STS private key,
 * and logs in by token. It then impersonates userName and copies the session key, user name and
 * locale into the connection context. doLogin and doCleanup lock the same handler; once doCleanup
 * has run, further logins are refused, and every login failure reaches the caller as an
 * ExecutionException.
 */
package com.vmware.jvsl.sessions.net.impl.vc;

import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A login handler that impersonates the specified user.
 * <p>
 * Logs in under the super user and then impersonates the specified user.
 */
public class ImpersonatingLoginHandler implements LoginHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger("jvsl.sessions");

   /**
    * Name of the user to impersonate.
    */
   protected final String userName;

   /**
    * User locale.
    */
   protected final String locale;

   /**
    * STS service used for generating tokens.
    */
   protected final HokStsService stsService;

   /**
    * When true no more work should be done, i.e. the handler must be used to cleanup only.
    */
   private boolean stopped = false;

   /**
    * Session manager of the established session, cleared on cleanup.
    */
   private SessionManager sessionManager;

   public ImpersonatingLoginHandler(String userName, String locale, HokStsService stsService) {
      this.userName = userName;
      this.locale = locale;
      this.stsService = stsService;
   }

   @Override
   public synchronized UserSession doLogin(SessionManager sm, VcConnectionContext ctx) throws ExecutionException {
      // the method is 'synchronized' since calls to doLogin and doCleanup should not interleave

      if (stopped) {
         // Reached after doCleanup; unlike login faults, this is thrown as is rather than wrapped
         // in ExecutionException.
         throw new IllegalStateException("User login handler is stopped.");
      }
      // Get a token for the super user from the STS and authenticate with it
      try {
         SamlToken token = stsService.getToken();
         LOGGER.info("loginByToken (id:{}; exp:{}}) with sessionManager {}", token.getId(), token.getExpirationTime(), sm);

         RequestContextImpl requestContext = new RequestContextImpl();
         // The signed request context is set on the stub before loginByToken so that the login
         // call itself carries the token.
         requestContext.setSignInfo(new SignInfoImpl(stsService.getPrivateKey(), token));
         ((Stub) sm)._setRequestContext(requestContext);

         sm.loginByToken(locale);
      } catch (Exception loginFault) {
         // propagate all fault as execution exceptions so that a client
         // who just invokes doLogin can get the correct exception
         LOGGER.warn("Failed to login in VC with SU token: ", loginFault);
         throw new ExecutionException(loginFault);
      }

      UserSession session;
      try {
         // Runs only after a successful token login; the returned session belongs to the
         // impersonated user in the given locale.
         session = sm.impersonateUser(userName, locale);
      } catch (Exception exc) {
         try {
            // Logs the super-user session out so that a failed impersonation does not leave it
            // open; a logout failure is attached as suppressed instead of replacing the original
            // error.
            sm.logout();
         } catch (Exception innerExc) {
            LOGGER.warn("Failed to do 'logout' with '{}'", sm, innerExc);
            exc.addSuppressed(innerExc);
         }
         throw new ExecutionException(exc);
      }
      // Set only after impersonation succeeds, so doCleanup treats a failed login as having
      // nothing to clean up.
      sessionManager = sm;
      ctx.setSessionId(session.getKey());
      ctx.setUsername(session.getUserName());
      ctx.setLocaleId(session.getLocale());
      return session;
   }

   @Override
   public synchronized void doCleanup() throws ExecutionException {
      if (stopped) {
         return;
      }
      // Set before the sessionManager check, so even a handler that never logged in refuses later
      // logins, and a second doCleanup returns at the check above.
      stopped = true;

      if (sessionManager == null) {
         // no successful login, hence nothing to do
         return;
      }
      sessionManager.logout();
      sessionManager = null;
   }
}
