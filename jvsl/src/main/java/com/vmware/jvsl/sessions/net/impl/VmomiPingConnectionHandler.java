/*
 * Holds one server connection described by a SoapStubAdapterFactory, delegating connect, login,
 * pings and cleanup to a ConnectionHandler and logging each step with a server string and session
 * key. connect stores the connection context that pingSession, getSessionId and stop use; stop
 * clears it. pingServer works from the factory alone and needs no context.
 */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.security.authentication.UserSession;
import com.vmware.jvsl.sessions.net.ConnectionContext;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.vmomi.client.common.Session;

import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.slf4j.Logger;

public class VmomiPingConnectionHandler<C extends ConnectionContext>
      implements PingConnectionHandler {

   private final Logger log;

   private final ConnectionHandler<C> connectionHandler;
   private SoapStubAdapterFactory stubAdapterFactory;
   /**
    * Set by connect and cleared by a successful stop; null before connect.
    */
   private C connectionContext;

   private String serverString;
   /**
    * Fixed when the object is built, so it names the session on the constructing thread, not the
    * thread that later connects or pings.
    */
   private final String userSessionKey;

   /**
    * Constructor for this class.
    * 
    * @param log
    *           Logger used by this class
    * @param connectionHandler
    *           Connection handler used for this reconnect handler
    * @param stubAdapterFactory
    *           Stub adapter factory that can be used to create connections
    */
   public VmomiPingConnectionHandler(Logger log, ConnectionHandler<C> connectionHandler,
         SoapStubAdapterFactory stubAdapterFactory) {
      if (stubAdapterFactory == null) {
         throw new IllegalArgumentException("Missing stub adapter factory parameter.");
      }
      if (connectionHandler == null) {
         throw new IllegalArgumentException("Missing connection handler parameter.");
      }

      this.log = log;
      this.connectionHandler = connectionHandler;
      UserSession userSession = ThreadLocalStorage.getSession();
      // The key comes from the thread-local session; "N/A" is logged when that thread has none.
      userSessionKey = userSession != null ? StringUtil.obfuscate(userSession.getKey()) : "N/A";
      setStubAdapterFactory(stubAdapterFactory);
   }

   /**
    * Setter for the stub adapter factory used by this object to identify the server and to create
    * new connections.
    * 
    * @param stubAdapterFactory
    *           new stub factory adapter
    */
   public final void setStubAdapterFactory(SoapStubAdapterFactory stubAdapterFactory) {
      // The factory is used before the null check in the constructor runs, so a null one reaches
      // this call only from later setter calls.
      this.stubAdapterFactory = stubAdapterFactory;

      // Calculate server string
      serverString = String.format("%1$s:%2$s", stubAdapterFactory.getAddress(),
            stubAdapterFactory.getPort());
      // Append the path unless it is the root path
      if (stubAdapterFactory.getPath() != null && !"/".equals(stubAdapterFactory.getPath())) {
         // For address vc1, port 443 and path "/sdk" the string is "vc1:443/sdk"; a null or "/"
         // path gives just "vc1:443".
         serverString += stubAdapterFactory.getPath();
      }
   }

   public C getConnectionContext() {
      return connectionContext;
   }

   @Override
   public String getServerString() {
      return serverString;
   }

   @Override
   public String connect() throws Exception {
      log.info("Connecting to server " + serverString + " for session key: " + userSessionKey
            + " ...");
      try {
         // The context is stored before login, so it stays set even when doLogin then fails.
         this.connectionContext = connectionHandler.doConnect(stubAdapterFactory);
         log.info("Connection to server " + serverString + " established.");
         // Authenticate
         log.info("Authenticating to server " + serverString + " ...");
         connectionHandler.doLogin(connectionContext);
         log.info("Authentication to server " + serverString + " is done.");
      } catch (StaleConnectionHandler sche) {
         // A stale handler is rethrown without logging a reconnect failure
         throw sche;
      } catch (InterruptedException | ExecutionException e) {
         // Only these two exception types are logged here; other exceptions propagate without a
         // log line.
         log.warn("Failed to reconnect to server " + serverString + ": " + e.getMessage());
         throw e;
      }

      // Read from the context just stored, so it reflects the session this connect created.
      return getSessionId();
   }

   @Override
   public boolean pingServer(Consumer<Exception> errorHandler) {
      boolean result = false;
      try {
         if (connectionHandler != null) {
            // Any exception from the ping is sorted in the catch block below, not passed to the
            // caller.
            connectionHandler.pingServer(stubAdapterFactory);
            result = true;
            log.trace("Server '" + serverString + "' for session: " + userSessionKey
                  + " pinged successfully");
         } else {
            log.warn("Unable to initiate reconnect to server '" + serverString
                  + "' because PersistentConnection.connectionHandler is null. Session: "
                  + userSessionKey);
         }
      } catch (Exception ex) {
         String msg = ex.getMessage() != null ? (" : " + ex.getMessage()) : "";
         String error = ex.toString() + msg;
         // Only the direct cause is checked; a fault nested deeper counts as a failure and reaches
         // the error handler.
         if (ex.getCause() instanceof MethodFault || ex.getCause() instanceof RuntimeFault) {
            // We have response from server, so report as successful ping
            log.trace(
                  "Ping for server " + serverString + " for session: " + userSessionKey + " succeeded "
                        + "with MethodFault or RuntimeFault: " + error);
            result = true;
         } else {
            log.error(
                  "Ping for server " + serverString + " for session: " + userSessionKey + " failed: " + error);
            result = false;
            // The handler is optional and is called only for failures, never for pings treated as
            // successful.
            if (errorHandler != null) {
               errorHandler.accept(ex);
            }
         }
      }

      return result;
   }

   @Override
   public boolean pingSession() {
      boolean result = false;
      try {
         // Without a context, before connect or after stop, no request is made and false is
         // returned.
         if (connectionHandler != null && connectionContext != null) {
            connectionHandler.pingSession(connectionContext);
            result = true;
            log.trace("Session: " + userSessionKey + " on server '" + serverString + "' pinged successfully");
         }
      } catch (Exception ex) {
         log.error("Ping session: " + userSessionKey + " on server " + serverString
               + " failed: " + ex.toString(), ex);
         result = false;
      }

      return result;
   }

   @Override
   public String getSessionId() {
      // Return vmomi session id
      Session session = connectionContext.getVmomiClient().getBinding().getSession();
      // Null when the binding has no session.
      return session != null ? session.getId() : null;
   }

   @Override
   public void stop() {
      try {
         log.debug("Stopping connection to server: " + serverString + " for session: "
               + userSessionKey);
         // The context is cleared only if cleanup succeeds; on failure it stays set, and no
         // exception ever leaves stop.
         connectionHandler.doCleanup(connectionContext);
         connectionContext = null;
      } catch (Exception e) {
         log.warn("Failed connection clean-up: " + e.getMessage());
      }

   }
}
