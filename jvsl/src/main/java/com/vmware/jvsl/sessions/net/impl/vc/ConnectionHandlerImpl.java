/*
 * Connects to a vCenter server and drives its session lifecycle. doConnect creates a client,
 * fetches the service instance with its public and internal content, and builds a
 * VcConnectionContext from them. doLogin passes a SessionManager stub to the injected LoginHandler
 * and records that a login succeeded. doCleanup asks the handler to clean up only after such a
 * login. pingServer checks reachability without a session, and pingSession checks the live session
 * within 30 seconds. The isLogedIn flag is the only state the methods share.
 */
package com.vmware.jvsl.sessions.net.impl.vc;

import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.impl.ConnectionHandler;
import com.vmware.jvsl.sessions.net.impl.SoapStubAdapterFactory;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.vim.InternalServiceInstanceContent;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

/**
 * Handler for the low level details of connecting to this vCenter instance. Uses the login handler
 * injected to perform the login.
 *
 */
public class ConnectionHandlerImpl implements ConnectionHandler<VcConnectionContext> {

   private final LoginHandler loginHandler;
   private final Logger logger;
   /**
    * Set only after doLogin returns, and cleared by doCleanup, so the login handler is asked to
    * clean up once per successful login.
    */
   private boolean isLogedIn;

   public ConnectionHandlerImpl(LoginHandler loginHandler, Logger logger) {
      if (loginHandler == null)
         throw new IllegalArgumentException("Missing login handler parameter.");
      if (logger == null)
         throw new IllegalArgumentException("Missing logger parameter.");

      this.loginHandler = loginHandler;
      this.logger = logger;
      this.isLogedIn = false;
   }

   @Override
   public void doCleanup(VcConnectionContext ctx) throws InterruptedException, ExecutionException {
      if (isLogedIn) {
         loginHandler.doCleanup();
         isLogedIn = false;
      }
   }

   @Override
   public VcConnectionContext doConnect(SoapStubAdapterFactory stubAdapterFactory)
         throws InterruptedException, ExecutionException {
      VcConnectionContext connectionContext = null;
      // On any exception no context exists, so the finally block shuts the client down. On success
      // the context owns the client.
      Client client = stubAdapterFactory.createAdapter();
      try {
         ManagedObjectReference mo = new MoRef("ServiceInstance", "ServiceInstance");
         ServiceInstance si = client.createStub(ServiceInstance.class, mo);

         ServiceInstanceContent sic = si.getContent();
         // The internal content is kept in the context, and PbmServerBuilder later reads the proxy
         // service reference from it.
         InternalServiceInstanceContent isic = si.retrieveInternalContent();
         VcConnectionContext.Builder builder = new VcConnectionContext.Builder(client, "sessionid", stubAdapterFactory.getVersion());
         // The context starts with fixed session id and user name values. SolutionUserLoginHandler
         // replaces them through setSessionId and setUsername after a login.
         builder.serviceInstance(si).serviceInstanceContent(sic).internalServiceInstanceContent(isic).username("hmsuser");
         connectionContext = builder.build();
      } finally {
         if (connectionContext == null) {
            client.shutdown();
         }
      }
      return connectionContext;
   }

   @Override
   public void doLogin(VcConnectionContext ctx) throws InterruptedException, ExecutionException {
      SessionManager sm = ctx.getVmomiClient().createStub(SessionManager.class, ctx.getSic().getSessionManager());
      UserSession us = loginHandler.doLogin(sm, ctx);
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd hh:mm:ss z");
      String date = sdf.format(us.getLoginTime().getTime());
      logger.info(String.format("User %1$s logged in VC server at %2$s and has session with id %3$s",
                              us.getUserName(), date, StringUtil.obfuscate(us.getKey())));
      // A failed login throws before this line, so doCleanup will not call the handler for it.
      isLogedIn = true;
   }

   @Override
   public void pingServer(SoapStubAdapterFactory stubAdapterFactory) throws InterruptedException, ExecutionException {
      Client client = stubAdapterFactory.createAdapter();
      // The client exists only for this probe and is always shut down.
      try {
         ManagedObjectReference mo = new MoRef("ServiceInstance", "ServiceInstance");
         ServiceInstance si = client.createStub(ServiceInstance.class, mo);

         // Since 'getServerClock' does not require session we can use it
         // to check if the server is reachable.
         try {
            si.getServerClock();
         } catch (Exception execEx) {
            // The fault is looked for on the cause of the caught exception, not on the exception
            // itself. Any other exception, including one with no cause, is wrapped in
            // ExecutionException.
            boolean isPermissionFault = NoPermission.class.isInstance(execEx.getCause());

            // If the user is not authenticated we pinged the server with success.
            if (!isPermissionFault) {
               throw new ExecutionException(execEx);
            }
         }
      } finally {
         client.shutdown();
      }
   }

   @Override
   public void pingSession(VcConnectionContext ctx) throws InterruptedException, ExecutionException {
      ServiceInstance si = ctx.getSi();

      // The asynchronous form with a BlockingFuture bounds the wait on the existing session's
      // client. A 30-second timeout is turned into ExecutionException, so callers get the same
      // type as for a failed call.
      Future<Calendar> fCal = new BlockingFuture<Calendar>();
      si.getServerClock(fCal);

      try {
         fCal.get(30, TimeUnit.SECONDS);
      } catch (TimeoutException e) {
         throw new ExecutionException(e);
      }
   }

}
