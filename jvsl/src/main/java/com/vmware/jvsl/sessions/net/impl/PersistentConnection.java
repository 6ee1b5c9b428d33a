/*
 * Keeps a connection to one server alive through a PingConnectionHandler and tells registered
 * ConnectionMonitors about connects, disconnects and server certificate changes. start connects
 * once. Given a nonzero interval, it also schedules a ReconnectingPing on the scheduler with fixed
 * delay; each run checks the session, detects a changed session ID and reconnects if allowed.
 * Status changes reach every monitor through onConnectionStatusChanged, while monitors added since
 * the last pass get the current status on the next run with no change. start, stop, reset,
 * ensureConnected and each ping run hold the lock on this object, and the monitor map is guarded
 * by its own lock.
 */
package com.vmware.jvsl.sessions.net.impl;

import com.google.common.base.Throwables;
import com.vmware.jvsl.security.authentication.UserSession;
import com.vmware.jvsl.sessions.net.ConnectionMonitor;
import com.vmware.jvsl.sessions.net.ConnectionMonitorRegistry;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.jvsl.util.DiagnosticContext;
import com.vmware.jvsl.util.SslUtil;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;
import com.vmware.vim.vmomi.core.util.HashGenerator;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * A Persistent connection that maintains a live connection to a given server and exposes
 * the ping connection handler to external clients.
 *
 */
@Configurable
public class PersistentConnection implements ConnectionMonitorRegistry {

   /**
    * No ping.
    */
   public static final int NO_PING = 0;

   /**
    * Joined with a random UUID in addMonitor to form each registration ID, so every ID reads
    * "ping-monitor-" followed by the UUID text.
    */
   private static final String CONNECTION_MONITOR_PREFIX = "ping-monitor-";

   // Instance members:
   private final PingConnectionHandler pingConnectionHandler;
   /**
    * Current ping runnable; null when start got NO_PING or after stop, and then isConnected falls
    * back to isStarted.
    */
   private ReconnectingPing ping;
   /**
    * Insertion-ordered so monitors are notified in registration order; every read and write
    * synchronizes on this map.
    */
   private final Map<String, ConnectionMonitorDecorator> monitorsMap;
   /**
    * Set by addMonitor and cleared after any full or new-monitor pass, so callNewMonitors can skip
    * the scan when nothing was added.
    */
   private boolean hasNewMonitors;
   private boolean isStarted;
   private final Logger log;
   private String latestSessionId; // last session ID successfully obtained
   /**
    * Thumbprint of the last certificate monitors were told about; seeing the same thumbprint again
    * suppresses another notification.
    */
   private String lastCVEThumb;
   private final String userSessionKey; // the current user session key

   /**
    * Ping scheduled thread pool. Resource injected.
    */
   @Resource(name = "pingScheduledThreadPool")
   private ScheduledExecutorService scheduler;
   /**
    * Handle of the scheduled ping task; ReconnectingPing.initiateShutDown cancels it and sets it
    * to null.
    */
   private ScheduledFuture<?> scheduledFuture;
   private String pingerName;

   /**
    * Constructor.
    *
    * @param pingConnectionHandler the low-level ping connection handler.
    * @param log a slf4j logger.
    */
   public PersistentConnection(PingConnectionHandler pingConnectionHandler,
                               Logger log) {
      monitorsMap = new LinkedHashMap<>();
      lastCVEThumb = null;

      // Both arguments are checked before anything is stored; a null one fails with
      // IllegalArgumentException.
      if (pingConnectionHandler == null) {
         throw new IllegalArgumentException("Missing connection handler parameter.");
      }

      if (log == null) {
         throw new IllegalArgumentException("Missing logger parameter.");
      }

      this.pingConnectionHandler = pingConnectionHandler;
      this.log = log;
      isStarted = false;
      // The key comes from the constructing thread's storage, so the logs show the session that
      // built the connection, or "N/A" if that thread had none.
      final UserSession session = ThreadLocalStorage.getSession();
      userSessionKey = (session != null) ?
              StringUtil.obfuscate(session.getKey()) : "N/A"; // capture for logging
   }

   /**
    * Constructor. Builds a VMOMI connection with default scheduled thread pool.
    * @param stubAdapterFactory the stub adapter factory. Should not be null.
    * @param connectionHandler an appropriate VMOMI connection handler. Should not be null.
    * @param log a slf4j logger. Should not be null.
    */
   public PersistentConnection(SoapStubAdapterFactory stubAdapterFactory,
                               ConnectionHandler<?> connectionHandler,
                               Logger log) {
      // Wraps the connection handler in a VMOMI ping handler; the scheduler field is not set here
      // and relies on the @Resource injection.
      this(new VmomiPingConnectionHandler<>(log,
            connectionHandler, stubAdapterFactory),
            log);
   }

   /**
    * Constructor. Builds a VMOMI connection with a specific scheduled thread pool.
    * @param stubAdapterFactory the stub adapter factory. Should not be null.
    * @param connectionHandler an appropriate VMOMI connection handler. Should not be null.
    * @param log a slf4j logger. Should not be null.
    * @param scheduler the scheduled thread pool to be used. Should not be null.
    */
   public PersistentConnection(SoapStubAdapterFactory stubAdapterFactory,
                               ConnectionHandler<?> connectionHandler,
                               Logger log, ScheduledExecutorService scheduler) {
      this(new VmomiPingConnectionHandler<>(log,
                      connectionHandler, stubAdapterFactory),
              log);
      // Assigned after the delegated constructor, so start schedules pings on this pool.
      this.scheduler = scheduler;
   }

   /**
    * Start connecting to the server and pinging at
    * the default ping interval.
    *
    * @throws InterruptedException in case of interruption.
    * @throws ExecutionException in case of server error.
    */
   public void start() throws InterruptedException, ExecutionException {
      // NO_PING means no ping task is scheduled; the server is connected once, and reconnect only
      // decides whether a connect failure is thrown at once.
      start(NO_PING, true);
   }

   /**
    * Start connecting to the server and pinging at
    * a specified ping interval.
    *
    * @param pingInterval ping interval in milliseconds.
    * @param reconnect true if reconnect is desired.
    * @throws InterruptedException in case of interruption.
    * @throws ExecutionException in case of server error.
    * @throws StaleConnectionHandler if this connection was one time
    *     used and stopped.
    */
   public synchronized void start(long pingInterval, boolean reconnect)
      throws InterruptedException, ExecutionException {
      // Calling start again while started does nothing, so stop must run before a new interval or
      // reconnect flag can take effect.
      if (isStarted) {
         log.debug("Connecting to server "
                   + pingConnectionHandler.getServerString()
                   + " started.");
         return;
      }

      // When reconnect is true, failures are held here so the ping task is still scheduled and
      // isStarted set before the error reaches the caller.
      InterruptedException ie = null;
      ExecutionException ee = null;
      boolean isConnected = false;

      try {
         latestSessionId = pingConnectionHandler.connect();
         isConnected = true;

         // call necessary connection monitors to reflect connect status
         onConnectionStatusChanged(isConnected);
      } catch (StaleConnectionHandler e) {
         // A StaleConnectionHandler is always rethrown, whatever reconnect says, and leaves
         // isStarted false.
         log.error("Failed to connect to server "
                   + pingConnectionHandler.getServerString(), e);
         throw e;
      } catch (InterruptedException e) {
         log.error("Failed to connect to server "
                   + pingConnectionHandler.getServerString(), e);

         if (!reconnect) {
            throw e;
         }

         ie = e;
      } catch (Exception e) {
         log.error("Failed to connect to server "
                   + pingConnectionHandler.getServerString(), e);

         // Any other failure is wrapped; with reconnect false it is thrown now, before any ping is
         // scheduled.
         ee = new ExecutionException(e);

         if (!reconnect) {
            throw ee;
         }
      }

      // A leftover ping runnable is shut down, which also cancels its scheduled task, so only one
      // ping runs per connection.
      if (ping != null) {
         ping.initiateShutDown();
         ping = null;
      }

      // create a unique pinger name per connection, for ping-thread tracing purposes
      pingerName = "Ping Thread for session key: " + userSessionKey
              + " and vmomi session: " + HashGenerator.generateTruncated(latestSessionId)
              + " and server: " + pingConnectionHandler.getServerString();

      // The first run starts with no delay and inherits isConnected, so after a failed connect
      // with reconnect true it starts in the disconnected branch. With an interval of 30000, each
      // run begins 30 seconds after the previous one ends.
      if (pingInterval != NO_PING) {
         ping = new ReconnectingPing(pingInterval, reconnect, isConnected, pingerName);
         scheduledFuture = scheduler.scheduleWithFixedDelay(ping, 0, pingInterval,
                 TimeUnit.MILLISECONDS);
         log.info("Started pinging server " + pingConnectionHandler.getServerString()
                 + " for session key: " + userSessionKey);
      }

      isStarted = true;

      // Deferred failures are rethrown only after isStarted is set, so a later start returns
      // early; the caller must call stop before trying again.
      if (ie != null) {
         throw ie;
      } else if (ee != null) {
         throw ee;
      }
   }

   /**
    * Stop connecting and stop the ping thread.
    *
    * @throws InterruptedException in case of interruption.
    * @throws ExecutionException in case of server error.
    */
   public synchronized void stop()
         throws InterruptedException, ExecutionException {
      if (!isStarted) {
         log.debug("Connection to server "
                   + pingConnectionHandler.getServerString()
                   + " already stopped.");
         return;
      }

      log.info("Stopping connection to server "
               + pingConnectionHandler.getServerString()
               + " for session key: " + userSessionKey + " ...");

      // Captured before the ping is discarded: monitors get a disconnect only if the ping last saw
      // a connected session, and without a ping none is sent.
      final boolean connectionStatusChanged = (ping != null) && ping.isConnected();

      if (ping != null) {
         ping.initiateShutDown();
         ping = null;
      }

      try {
         // Handler clean-up failures are logged and swallowed so the connection is still marked
         // stopped.
         pingConnectionHandler.stop();
      } catch (Exception e) {
         log.warn("Failed connection clean-up: " + e.getMessage()
                 + " for session key: " + userSessionKey);
      }

      log.info("Connection to server "
              + pingConnectionHandler.getServerString()
              + " for session key: " + userSessionKey
              + " is stopped.");

      isStarted = false;

      // call necessary connection monitors to reflect disconnect status
      if (connectionStatusChanged) {
         onConnectionStatusChanged(false);
      }
   }

   /**
    * Reset the connection with a new stub adapter factory.
    * @param aStubAdapterFactory the stub adapter factory. Should not be null.
    *
    * @throws InterruptedException in case of interruption.
    * @throws ExecutionException in case of server error.
    * @throws IllegalArgumentException if stub adapter factory is null.
    */
   public synchronized void reset(SoapStubAdapterFactory aStubAdapterFactory)
      throws InterruptedException, ExecutionException {
      log.info("Reset connection to server: "
          + pingConnectionHandler.getServerString()
              + " for session key: " + userSessionKey);

      if (aStubAdapterFactory == null) {
         throw new IllegalArgumentException("Missing stub adapter factory parameter.");
      }

      // These defaults match a start without pings; if a ping exists, its interval and reconnect
      // flag carry over to the restarted connection.
      long pingInterval = NO_PING;
      boolean reconnect = true;

      if (ping != null) {
         pingInterval = ping.getPingInterval();
         reconnect = ping.getReconnect();
      }

      // Order matters: stop discards the ping, the handler then receives the new factory, and
      // start reconnects with the saved settings.
      stop();
      setStubAdapterFactory(aStubAdapterFactory);
      start(pingInterval, reconnect);
   }

   /**
    * Get connection status.
    *
    * @return true if connected, false otherwise.
    */
   public boolean isConnected() {
      // Without a ping runnable, being started counts as connected; with one, the result of the
      // last ping is returned.
      return (ping == null) ? isStarted : ping.isConnected();
   }

   /**
    * Get ping connection handler.
    *
    * @return the ping connection handler.
    */
   public PingConnectionHandler getPingConnectionHandler() {
      return pingConnectionHandler;
   }

   // Ping with reconnection if needed.
   // return true if connected (after reconnection if needed).
   private boolean pingWithReconnect(boolean reestablishSession) {
      boolean result = false;

      // The callback runs on a failed server ping; if a certificate validation error is among its
      // causes (a handler may wrap the call's failure more than once), its chain is passed on so
      // monitors learn of the certificate change.
      result = pingConnectionHandler.pingServer(error -> {
         for (Throwable cause : Throwables.getCausalChain(error)) {
            if (cause instanceof CertificateValidationException) {
               onCertificateChange(((CertificateValidationException) cause).getCertificateChain());
               break;
            }
         }
      });

      // The session is checked only after the server answers; only when reestablishing is allowed
      // is a dead session replaced by a new one, and otherwise it makes the result false.
      if (result && reestablishSession) {
         result = pingConnectionHandler.pingSession();

         if (!result) {
            try {
               // A dead session triggers a fresh connect whose ID becomes the latest ID, and a
               // second session check then decides the result.
               latestSessionId = pingConnectionHandler.connect();
               result = pingConnectionHandler.pingSession();
            } catch (StaleConnectionHandler sch) {
               log.warn("Failed to reconnect to server "
                     + pingConnectionHandler.getServerString()
                     + "because of a stale connection handler: "
                     + sch.getMessage() + ". Shutting down ping thread.");
               // A stale handler cannot reconnect, so the ping task is stopped and the result
               // stays false.
               ping.initiateShutDown();
            } catch (Exception e) {
                log.error("Failed to connect to server "
                    + pingConnectionHandler.getServerString(), e);
            }
         } else {
            // The live session's ID is recorded so that currentSessionChanged compares against it
            // on the next run.
            latestSessionId = pingConnectionHandler.getSessionId();
         }
      } else if (result) {
         result = pingConnectionHandler.pingSession();
      }

      return result;
   }

   /**
    * Sends the given status to every registered monitor under the map lock and clears
    * hasNewMonitors, since every monitor has now been called.
    */
   private void onConnectionStatusChanged(boolean isConnected) {
      synchronized (monitorsMap) {
         monitorsMap.forEach((registrationID, decorator) ->
                 callMonitor(isConnected, registrationID, decorator));
         hasNewMonitors = false;
      }
   }

   /**
    * Sends the current status once to monitors registered since the last pass; it is used when the
    * status itself did not change.
    */
   private void callNewMonitors(boolean isConnected) {
      synchronized (monitorsMap) {
         // this check is minor optimization
         if (hasNewMonitors) {
            monitorsMap.forEach((registrationID, decorator) -> {
               // skip monitors already called at least once
               if (decorator.calledAtLeastOnce) {
                  return;
               }

               callMonitor(isConnected, registrationID, decorator);
            });

            hasNewMonitors = false;
         }
      }
   }

   /**
    * The decorator is marked before the call, so a monitor that throws is not treated as new
    * again; its exception is logged and the loop goes on to the rest.
    */
   private void callMonitor(boolean isConnected, String registrationID,
                            ConnectionMonitorDecorator decorator) {
      // catch exception - still want to notify all other monitors
      try {
         decorator.calledAtLeastOnce = true;

         if (isConnected) {
            decorator.monitor.onConnect(registrationID);
         } else {
            decorator.monitor.onDisconnect(registrationID);
         }
      } catch (Exception e) {
         log.error("Registration with ID " + registrationID
                 + " Failed to handle connection status change to "
                 + (isConnected ? "<connected>" : "<disconnected>"), e);
      }
   }

   /**
    * Thumbprints the first certificate of the chain with SHA-256 and notifies all monitors once
    * per distinct thumbprint; if the thumbprint cannot be computed, no monitor is notified.
    */
   private void onCertificateChange(X509Certificate[] certChain) {
      final String serverName = pingConnectionHandler.getServerString();
      final String skipMsg = "Skip monitor notification of server " + serverName
                  + " certificate change";
      String certThumb = null;

      try {
         certThumb = SslUtil.calcThumbprint(certChain[0], "SHA-256");
      } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
         log.error(skipMsg + " - failed to calc thumbprint", e);
         return;
      }

      // Later pings that fail validation with the same certificate are not reported again.
      if (StringUtil.equalStrings(lastCVEThumb, certThumb)) {
         log.debug(skipMsg + " - already notified: " + certThumb);
         return;
      }

      synchronized (monitorsMap) {
         // iterate in the order of registration
         for (final String registrationID : monitorsMap.keySet()) {
            final ConnectionMonitor monitor = monitorsMap.get(registrationID).monitor;

            try {
               monitor.onCertificateChange(registrationID);
            } catch (Exception e) {
               // catch exception - still want to notify all other monitors
               log.error("Registration with ID " + registrationID
                       + " Failed to handle server " + serverName
                       + "certificate change", e);
            }
         }
      }

      // Recorded after the loop even if some monitors threw, so those monitors are not called
      // again for this certificate.
      lastCVEThumb = certThumb;
      log.info("Successfully notified monitors of server " + serverName
              + " certificate change: " + lastCVEThumb);
   }

   /**
    * The handler must be a VmomiPingConnectionHandler, as built by the constructors that take a
    * SoapStubAdapterFactory; any other handler type makes the cast fail.
    */
   private void setStubAdapterFactory(SoapStubAdapterFactory aFactory) {
      final VmomiPingConnectionHandler<?> vmomiPingHandler
         = (VmomiPingConnectionHandler) pingConnectionHandler;

      vmomiPingHandler.setStubAdapterFactory(aFactory);
   }

   @Override
   public String addMonitor(ConnectionMonitor monitor) {
      // A random UUID keeps IDs distinct, so adding the same monitor twice registers it twice
      // under different IDs.
      final String registrationID = CONNECTION_MONITOR_PREFIX + UUID.randomUUID().toString();

      synchronized (monitorsMap) {
         // The new monitor hears its first status on a later ping run, in a full pass if the
         // status changes or else through callNewMonitors.
         hasNewMonitors = true;
         monitorsMap.put(registrationID, new ConnectionMonitorDecorator(monitor));
      }

      return registrationID;
   }

   @Override
   public ConnectionMonitor removeMonitor(String registrationID) {
      final ConnectionMonitor monitor;

      synchronized (monitorsMap) {
         // An unknown ID returns null and leaves the map unchanged.
         final ConnectionMonitorDecorator dec = monitorsMap.remove(registrationID);
         monitor = (dec != null) ? dec.monitor : null;
      }

      return monitor;
   }

   /**
    * This method assure a connection is created. Should be executed before
    * prior or after any operation in order to assure a connection exists with
    * the HMS.
    * @return true if the HMS session is active
    * @throws Exception in case the method cannot establish and assure connection
    */
   public synchronized boolean ensureConnected() throws Exception {
      // check if current connection active, if yes -> all good, done here
      // otherwise try to reconnect properly depending on the use case
      final boolean wasSessionAlive = pingConnectionHandler.pingSession();

      // With a live session nothing more happens. With a ping runnable, a reconnect goes through
      // the same path as scheduled runs and notifies monitors, and the call fails if the ping
      // still reports disconnected. Without a ping, a direct connect updates the latest ID but
      // notifies no monitor.
      if (!wasSessionAlive) {
         if (ping != null) {
            // reconnect through the ping mechanism, which connects to the current server.
            ping.pingAndTryReconnect();

            if (!ping.isConnected()) {
               throw new IllegalStateException("Not connected");
            }
         } else {
            // no ping mechanism enabled, connect directly
            latestSessionId = pingConnectionHandler.connect();
         }
      }

      // without a ping mechanism, mark the connection as started
      if (ping == null) {
         // Counting a direct connection as started makes isConnected report true and lets a later
         // stop do its clean-up.
         isStarted = true;
      }

      // Reports whether the session was alive before this call, not now, so a successful reconnect
      // returns false.
      return wasSessionAlive;
   }

   // return true if vmomi session ID changed, false otherwise
   // ID is compared to latest (saved) ID
   private boolean currentSessionChanged() {
      final String currentSessionId = pingConnectionHandler.getSessionId();

      if (!StringUtil.equalStrings(latestSessionId, currentSessionId)) {
         log.info("VMOMI session id changed from: "
                 + HashGenerator.generateTruncated(latestSessionId)
                 + " to: " + HashGenerator.generateTruncated(currentSessionId));

         return true;
      }

      return false;
   }

   //
   // Ping runnable.
   //
   private class ReconnectingPing implements Runnable {
      // Operation ID, for diagnostic context tracing purposes.
      private final String operationId = UUID.randomUUID().toString() + "-HMS-PING";
      private final long pingInterval; // in milliseconds
      private final boolean reconnect;
      /**
       * Checked under the outer lock at the start of each run; volatile so a shutdown set by
       * another thread is seen.
       */
      private volatile boolean shutdown = false; // if true, initiate shutdown
      /**
       * Last known session status; isConnected reads it without a lock, hence volatile.
       */
      private volatile boolean isSessionConnected = false;
      private final String pingerName; // ping thread name

      public ReconnectingPing(long aPingInterval, boolean aReconnect, boolean isConnected,
                              String pingerName) {
         this.pingInterval = aPingInterval;
         this.reconnect = aReconnect;
         this.isSessionConnected = isConnected;
         this.pingerName = pingerName;
      }

      // Initiate termination of the ping thread
      public void initiateShutDown() {
         PersistentConnection.this.log.info("Initiating shutdown of ping thread to server "
                 + PersistentConnection.this.pingConnectionHandler.getServerString()
                 + "for session key: " + PersistentConnection.this.userSessionKey);
         shutdown = true;
         // Cancelling with false lets a run already in progress finish, and the shutdown flag
         // stops any run that starts later.
         if (PersistentConnection.this.scheduledFuture != null) {
            PersistentConnection.this.scheduledFuture.cancel(false);
            PersistentConnection.this.scheduledFuture = null;
         }
      }

      public boolean isConnected() {
         return isSessionConnected;
      }

      public long getPingInterval() {
         return pingInterval;
      }

      public boolean getReconnect() {
         return reconnect;
      }

      @Override
      public void run() {
         try {
            // Setup operation ID, before running the runnable.
            DiagnosticContext.getDiagnosticContext().setupNdc(operationId + "---" + pingerName);

            // Holding the connection lock keeps ping runs from overlapping start, stop, reset or
            // ensureConnected.
            synchronized (PersistentConnection.this) {
               if (shutdown) {
                  return;
               }

               pingAndTryReconnect();
            }
         } finally {
            // Release operation ID, after running the runnable.
            DiagnosticContext.getDiagnosticContext().releaseNdc();
         }
      }

      /**
       * Returns whether the status changed, not the status itself. Say the session was connected,
       * pingSession succeeds but the ID differs: monitors get a disconnect, isSessionConnected
       * becomes false, and if pingWithReconnect succeeds, true differs from false, so monitors
       * then get a connect and true is returned.
       */
      public synchronized boolean pingAndTryReconnect() {
         boolean newConnectionStatus; // tentative new status

         if (isSessionConnected) {
            // if previous status is 'connected', do a simple lightweight ping-session check,
            // which tests for connection to the server, and if same session is still valid.
            // if it fails then try to restore the missing connection by either issuing a
            // new logon, or checking if the existing session is active and is bound to the
            // current connection
            //
            newConnectionStatus = pingConnectionHandler.pingSession();

            if (newConnectionStatus) {
               // A live session whose ID differs from the recorded one counts as a lost session.
               newConnectionStatus = !currentSessionChanged();
            }

            if (!newConnectionStatus) {
               // Monitors hear of the loss before the reconnect attempt, and clearing the flag
               // first makes a successful reconnect count as a change.
               isSessionConnected = false;
               onConnectionStatusChanged(isSessionConnected);

               // reestablish the session only if configured to do so
               newConnectionStatus = pingWithReconnect(reconnect);
            }
         }
         else { // previous status is disconnected

            // ping the server first, and reestablish the session only if configured to do so
            newConnectionStatus = pingWithReconnect(reconnect);
         }

         // at this point the current status becomes known.
         // Check if the session status has changed, and if yes notify the monitors.
         final boolean connectionStatusChanged = (isSessionConnected != newConnectionStatus);
         // The status is stored before monitors are called, so isConnected already shows it while
         // they run.
         isSessionConnected = newConnectionStatus;

         // On a change every monitor is notified; otherwise only monitors not yet called receive
         // the current status.
         if (connectionStatusChanged) {
            onConnectionStatusChanged(isSessionConnected);
         } else {
            callNewMonitors(isSessionConnected);
         }

         return connectionStatusChanged;
      }
   }

   // decorator to prevent repeated monitor invocation
   private static class ConnectionMonitorDecorator {
      private final ConnectionMonitor monitor;
      /**
       * Set on the first call, even one that throws, and never cleared, so callNewMonitors skips
       * this monitor from then on.
       */
      private boolean calledAtLeastOnce;

      private ConnectionMonitorDecorator(ConnectionMonitor aMonitor) {
         monitor = aMonitor;
      }
   }
}
