/*
 * Extends the basic user session with a LoginHandler fixed at construction, which it supplies
 * through LoginHandlerSupplier; all other state and the eligibility logic come from
 * UserSessionImpl.
 */
package com.vmware.jvsl.security.authentication;

import com.vmware.jvsl.sessions.net.impl.vc.LoginHandler;
import com.vmware.jvsl.sessions.net.impl.vc.LoginHandlerSupplier;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;

public class SsoUserSessionImpl extends UserSessionImpl implements LoginHandlerSupplier {


   private static final long serialVersionUID = -7953539283641362700L;

   /**
    * This is the user specific handler that is tied to this user session
    */
   protected final LoginHandler loginHandler;


   public SsoUserSessionImpl(String key, String userName, String fullName, Calendar loginTime,
         Calendar lastActiveTime, String locale, ManagedObjectReference[] hmsServers, String messageLocale,
         LoginHandler loginHandler, boolean loggedOut, String[] runningOps) {
      super(key, userName, fullName, loginTime, lastActiveTime, locale, hmsServers, messageLocale, loggedOut, runningOps);
      // Set after the superclass constructor runs; there is no setter, so the handler stays the
      // one given for the whole life of the session.
      this.loginHandler = loginHandler;
   }

   @Override
   public LoginHandler getLoginHandler() {
     return loginHandler;
   }

}
