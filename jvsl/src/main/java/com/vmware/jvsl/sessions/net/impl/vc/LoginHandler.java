package com.vmware.jvsl.sessions.net.impl.vc;

import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;

import java.util.concurrent.ExecutionException;

/**
 * Interface used for logging in the VC server and creating a VC session.
 */
public interface LoginHandler {

   /**
    * Performs the login and VC session creation.
    *
    * @param sm            the VC Session Manager.
    * @param ctx           the connection context to update with the session ID and user details
    * @return the login result.
    * @throws InterruptedException if the current thread was interrupted while waiting
    * @throws ExecutionException   if the computation threw an exception
    */
   UserSession doLogin(SessionManager sm, VcConnectionContext ctx) throws InterruptedException, ExecutionException;

   /**
    * Performs any necessary cleanup.
    *
    * @throws InterruptedException if the current thread was interrupted while waiting
    * @throws ExecutionException   if the computation threw an exception
    */
   void doCleanup() throws InterruptedException, ExecutionException;

}
