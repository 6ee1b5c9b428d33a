/*
 * Base for views that pair a persistent connection with an optional PropertyCollectorManager. The
 * manager exists only when both executors are given; without it, getPropertyCollectorManager
 * throws and the inner monitor's start and stop do nothing. Once started, the monitor is
 * registered on the connection. On each connect it points the manager at the current VMOMI client
 * and the subclass's property collector id, and on each disconnect it stops the manager. stop
 * shuts the manager down.
 */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.pcm.PropertyCollectorManager;
import com.vmware.jvsl.sessions.net.ConnectionContext;
import com.vmware.jvsl.sessions.net.ConnectionMonitor;
import com.vmware.jvsl.sessions.net.PropertyCollectibleView;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Abstract base class of a managed object service view.
 */
public abstract class AbstractPropertyCollectibleView implements PropertyCollectibleView {

   /** The persistent connection context that wraps the underlying transport. */
   protected final PersistentConnection connection;

   /**
    * The property collector manager providing access to property collected data (via property filters) for the created
    * view.
    */
   private final PropertyCollectorManager propertyCollectorManager;

   /** The property collector manager connection monitor. */
   protected final MonitorImpl connectionMonitor = new MonitorImpl();

   /**
    * Constructor of the abstract base view class.
    *
    * @param connection The persistent connection context that wraps the underlying transport.
    * @param pcmPollerExecutor The property collector manager scheduler.
    * @param pcmUpdateHandlerExecutor The property collector manager executor.
    * @param logCategory The log category of the property collector manager.
    */
   public AbstractPropertyCollectibleView(
         final PersistentConnection connection,
         final ScheduledExecutorService pcmPollerExecutor,
         final Executor pcmUpdateHandlerExecutor,
         String logCategory) {
      // Both executors are needed. If either is null the manager stays null, and every later use
      // of it is either skipped or fails.
      if (pcmPollerExecutor != null && pcmUpdateHandlerExecutor != null) {
         propertyCollectorManager = new PropertyCollectorManager(
                                                                 pcmPollerExecutor,
                                                                 pcmUpdateHandlerExecutor,
                                                                 logCategory);
      } else {
         propertyCollectorManager = null;
      }
      this.connection = connection;
   }

   @Override
   public PropertyCollectorManager getPropertyCollectorManager() {
      // Fails fast instead of returning null, so a caller learns at once that the view was built
      // without executors.
      if (propertyCollectorManager == null) {
         throw new IllegalStateException("propertyCollectorManager not initialized.");
      }
      return propertyCollectorManager;
   }

   /**
    * Callback to return the ID of the property collector that the {@link PropertyCollectorManager} should attach to.
    *
    * @return The ID of the {@link com.vmware.vim.binding.vmodl.query.PropertyCollector} to attach.
    */
   protected abstract String getPropertyCollectorMoid();

   /**
    * Monitor that connects/stops the {@link PropertyCollectorManager} as the connection to the server changes.
    */
   protected class MonitorImpl implements ConnectionMonitor {

      /**
       * Start the monitor to receive notifications.
       */
      public void start() {
         // With no manager there is nothing to drive, so the monitor is never registered and never
         // receives events.
         if (propertyCollectorManager == null) {
            return;
         }

         connection.addMonitor(this);
      }

      /**
       * Stop the monitor and shut down the property collector manager.
       */
      public void stop() {
         if (propertyCollectorManager == null) {
            return;
         }

         // shutDown is the final call. By contrast, onDisconnect uses stop, after which a later
         // onConnect calls newConnection on the same manager again.
         propertyCollectorManager.shutDown();
      }

      @Override
      public void onDisconnect(final String registrationID) {
         try {
            // requireNonNull covers events that arrive without a manager; start registers the
            // monitor only when a manager exists.
            Objects.requireNonNull(propertyCollectorManager).stop();
         } catch (final InterruptedException e) {
            // The interrupt flag is restored before rethrowing as an unchecked exception, so code
            // further up the thread still sees the interrupt.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
         }
      }

      @Override
      public void onConnect(final String registrationID) {
         // The cast assumes the connection's ping handler is a VmomiPingConnectionHandler; any
         // other type fails here with ClassCastException. That handler's context supplies the
         // VMOMI client that the manager attaches to.
         final VmomiPingConnectionHandler<?> pingConnectionHandler =
               (VmomiPingConnectionHandler<?>) connection.getPingConnectionHandler();
         final ConnectionContext connectionContext =
               pingConnectionHandler.getConnectionContext();
         try {
            Objects.requireNonNull(propertyCollectorManager).newConnection(connectionContext
                  .getVmomiClient(), getPropertyCollectorMoid());
         } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
         }
      }

      @Override
      public void onCertificateChange(final String registrationID) {}
   }
}
