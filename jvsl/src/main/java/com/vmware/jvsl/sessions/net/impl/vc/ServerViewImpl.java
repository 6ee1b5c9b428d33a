/*
 * Wraps a VcVmomiConnection as a VcServerView: it starts and stops the connection, builds
 * connection contexts and managed-object stubs from the connection's current context, and maps
 * registered ConnectionMonitor instances to subscription adapters by generated ids. On start, an
 * internal listener is subscribed to the connection so the PropertyCollectorManager follows the
 * connection lifecycle. The manager gets a new client and property collector on each connect, is
 * stopped on disconnect and is shut down when the connection stops. Accessors such as getSessionId
 * read connection.getContext() on every call, so they reflect the latest login rather than a
 * cached value.
 */
package com.vmware.jvsl.sessions.net.impl.vc;

import com.vmware.jvsl.pcm.PropertyCollectorManager;
import com.vmware.jvsl.sessions.net.ConnectionMonitor;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.sessions.net.VmomiConnectionMonitor;
import com.vmware.jvsl.sessions.net.impl.VmomiConnection;
import com.vmware.jvsl.sessions.net.impl.VmomiUtils;
import com.vmware.jvsl.sessions.net.impl.vmomiadapters.ClientAdapter;
import com.vmware.jvsl.sessions.net.impl.vmomiadapters.ConnectionMonitorAdapter;
import com.vmware.vim.binding.vim.DatastoreNamespaceManager;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.InternalServiceInstanceContent;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A view of a VirtualCenter (VC) server based on a VMODL connection.
 *
 * It provides:
 *
 * <ul>
 * <li>Access to the connection</li>
 * <li>Connection monitoring</li>
 * <li>Utility functions on the server (sessionId, username, etc.)</li>
 * <li>Subscription to PropertyCollector for VC server objects</li>
 * </ul>
 *
 */
public class ServerViewImpl implements VcServerView {
   /**
    * Log category handed to the PropertyCollectorManager created in the constructor.
    */
   private static final String PCM_LOG_CATEGORY = "jvsl.monitor.vc";

   // Use CompletableFuture to return ASAP, not blocking to process in listener's thread
   private static final CompletableFuture<Void> DONE = CompletableFuture.completedFuture(null);

   /**
    * Shared by every instance in the process, so registration ids are unique across views; the
    * first id issued is "1" because incrementAndGet runs before the conversion to text.
    */
   private static final AtomicLong REG_ID_GEN = new AtomicLong();
   private static String generateRegId() {
      return Long.toString(REG_ID_GEN.incrementAndGet());
   }

   /**
    * The single connection this view wraps; all stubs, context reads and subscriptions go through
    * it.
    */
   private final VcVmomiConnection connection;
   /**
    * Created once per view and driven only by ConnectionListener callbacks; it survives repeated
    * connect and disconnect cycles until onStopped shuts it down.
    */
   private final PropertyCollectorManager pcManager;
   private final ConnectionListener listener = new ConnectionListener();
   /**
    * Keyed by the id returned from addMonitor; the adapter itself is kept so removeMonitor can
    * unsubscribe exactly the object that was subscribed.
    */
   private final ConcurrentMap<String, ConnectionMonitorAdapter<VcVmomiConnectionContext>> regId2MonitorAdapter =
         new ConcurrentHashMap<>();

   // Initialization

   /**
    * Constructs a new connection server view based on passed in connection.
    */
   public ServerViewImpl(final VcVmomiConnection connection,
                            ScheduledExecutorService pcmPollerExecutor, Executor pcmUpdateHandlerExecutor) {
      this.connection = connection;
      this.pcManager = new PropertyCollectorManager(pcmPollerExecutor, pcmUpdateHandlerExecutor, PCM_LOG_CATEGORY);
   }

   @Override
   public VcConnectionContext getConnectionContext() {
      // A new VcConnectionContext, with a new ClientAdapter and ServiceInstance stub, is built on
      // every call from the connection's current context, so callers should not rely on identity
      // between calls.
      VcVmomiConnectionContext vmomiContext = connection.getContext();
      final VcConnectionContext.Builder builder =
            new VcConnectionContext.Builder(new ClientAdapter(connection), vmomiContext.getSessionId(),
                  vmomiContext.getVersion());
      return builder
            .serviceInstance(connection.createStub(ServiceInstance.class, "ServiceInstance"))
            .serviceInstanceContent(vmomiContext.getContent())
            .internalServiceInstanceContent(vmomiContext.getInternalContent())
            .username(vmomiContext.getUsername())
            .build();
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> clazz, ManagedObjectReference moRef) {
      return connection.createStub(clazz, moRef);
   }

   @Override
   public void start() {
      // The listener is subscribed only here, so the PropertyCollectorManager receives no
      // lifecycle events until start has been called.
      this.connection.start();
      this.connection.subscribe(this.listener);
   }

   @Override
   public void stop() throws InterruptedException, ExecutionException {
      // Only the connection is stopped here; pcManager is shut down through
      // ConnectionListener.onStopped, and registered monitors stay in regId2MonitorAdapter.
      this.connection.stop();
   }

  @Override
  public HbrManager getHbrManager() {
      // The internal content is read on each call, so the stub refers to the HbrManager reference
      // from the latest login.
      VcVmomiConnectionContext context = this.connection.getContext();
      InternalServiceInstanceContent iContent = context.getInternalContent();
      return this.createStub(HbrManager.class, iContent.getHbrManager());
  }

   @Override
   public DatastoreNamespaceManager getDatastoreNamespaceManager() {
      VcVmomiConnectionContext context = this.connection.getContext();
      ServiceInstanceContent siContent = context.getContent();
      return this.createStub(DatastoreNamespaceManager.class, siContent.getDatastoreNamespaceManager());
   }

   @Override
   public String addMonitor(ConnectionMonitor monitor) {
      // Registering the same monitor twice yields two ids and two independent subscriptions.
      final String id = generateRegId();
      final ConnectionMonitorAdapter<VcVmomiConnectionContext> adapter =
            new ConnectionMonitorAdapter<>(monitor, id);
      this.regId2MonitorAdapter.put(id, adapter);
      this.connection.subscribe(adapter);
      return id;
   }

   @Override
   public ConnectionMonitor removeMonitor(String registrationID) {
      final ConnectionMonitorAdapter<VcVmomiConnectionContext> adapter =
            this.regId2MonitorAdapter.remove(registrationID);
      // An unknown or already removed id returns null and leaves subscriptions untouched; since
      // remove on the concurrent map is atomic, two concurrent removals of one id unsubscribe only
      // once.
      if (adapter == null) {
         return null;
      }

      this.connection.unsubscribe(adapter);
      return adapter.getMonitor();
   }

   @Override
   public String getSessionId() {
      return connection.getContext().getSessionId();
   }

   @Override
   public String getUsername() {
      return connection.getContext().getUsername();
   }

   @Override
   public String getLocaleId() {
      return connection.getContext().getLocaleId();
   }

   @Override
   public String getSessionCookie() {
      return connection.getContext().getSessionCookie();
   }

   @Override
   public boolean ensureConnected() {
      // A remote currentTime call serves only as a liveness check; any failure propagates as an
      // exception, so the method either returns true or throws.
      getConnectionContext().getSi().currentTime();
      return true;
   }

   @Override
   public VcVmomiConnection getConnection() {
      return connection;
   }

   @Override
   public PropertyCollectorManager getPropertyCollectorManager() {
      return pcManager;
   }

   /**
    * Internal monitor subscribed in start; each callback returns the completed DONE future on
    * success, or a failed future on interruption after restoring the thread's interrupt flag.
    */
   private class ConnectionListener implements VmomiConnectionMonitor<VcVmomiConnectionContext> {
      @Override
      public CompletableFuture<Void> onConnected(VmomiConnection<VcVmomiConnectionContext> connection,
                                                 VcVmomiConnectionContext context) {
         try {
            // Hands the manager a client for the newly connected session together with the id of
            // the property collector taken from the service instance content.
            pcManager.newConnection(new ClientAdapter(connection), context.getContent().getPropertyCollector().getValue());
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return VmomiUtils.createFailedFuture(e);
         }
         return DONE;
      }

      @Override
      public CompletableFuture<Void> onDisconnected(VmomiConnection<VcVmomiConnectionContext> connection, Throwable t) {
         try {
            // Property collection is stopped on disconnect; a later onConnected calls
            // newConnection again on the same manager.
            pcManager.stop();
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return VmomiUtils.createFailedFuture(e);
         }
         return DONE;
      }

      @Override
      public CompletableFuture<Void> onStopped(VmomiConnection<VcVmomiConnectionContext> connection) {
         // Final shutdown of the manager, reached once the connection itself has been stopped
         // through stop.
         pcManager.shutDown();
         return DONE;
      }
   }
}
