/*
 * Drives PropertyCollectorManager against an in-process appliance, logged into through VcRunnable.
 * The tests subscribe filter specs on the ExtensionManager's extensionList with Handler instances,
 * which queue every object update and fault they receive. They register extensions to cause
 * changes and read each queue in order. Subscriptions can be made before or after newConnection
 * gives the manager a client and a collector; stop followed by a new newConnection resumes
 * delivery, and after shutDown a subscriber that is still registered receives a fault. JUnit makes
 * a new instance per test, so each test owns its executor and manager, and withVc shuts both down
 * when the body ends. One test feeds updates straight to AsyncUpdateHandlerAdapter, without a
 * connection.
 */
package com.vmware.jvsl.pcm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.jvsl.run.VcRunnable;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.query.InvalidProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Appliance;
import standin.Certificates;

/** PropertyCollectorManager against the appliance stand-in, started in-process, over VcRunnable's client. */
class PropertyCollectorManagerTest {
   private static final String USER = "tester";
   /**
    * The password is made unique per run from System.nanoTime.
    */
   private static final String PASS = "pass-" + System.nanoTime();
   private static Appliance appliance;
   /**
    * One pool serves as both executor arguments of the manager.
    */
   private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
   private final PropertyCollectorManager pcm = new PropertyCollectorManager(executor, executor, "pcm-test");

   @BeforeAll
   static void start() throws Exception {
      Properties settings = new Properties();
      settings.setProperty("accounts", USER + ":" + PASS);
      appliance = new Appliance(settings);
      appliance.start();
   }

   @AfterAll
   static void stop() {
      appliance.stop();
   }

   /**
    * Lets test bodies throw checked exceptions inside the VcRunnable session.
    */
   interface Body {
      void run(VcRunnable vc) throws Exception;
   }

   /** Logs in by password, trusting the appliance by its thumbprint, and runs the body. */
   private void withVc(Body body) {
      VcRunnable.withVc(new VcRunnable("127.0.0.1", appliance.getPort(), USER, PASS) {
         @Override
         protected HttpConfiguration createHttpConfiguration() {
            HttpConfiguration config = super.createHttpConfiguration();
            // Accepts the server only when its SHA-1 thumbprint equals that of the appliance
            // certificate, compared without regard to case.
            String expected = Certificates.thumbprint(appliance.getCertificate(), "SHA-1");
            config.setThumbprintVerifier(t -> expected.equalsIgnoreCase(t) ? ThumbprintVerifier.Result.MATCH
                  : ThumbprintVerifier.Result.MISMATCH);
            return config;
         }

         @Override
         protected void run() throws Exception {
            // The manager and the pool are shut down when the body ends, even when it throws.
            try {
               body.run(this);
            } finally {
               pcm.shutDown();
               executor.shutdownNow();
            }
         }
      });
   }

   /** What reaches the handler, in order: object updates and faults. */
   static class Handler implements AsyncUpdateHandler {
      /**
       * An unbounded queue, so adding from the manager's threads never blocks.
       */
      final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

      @Override
      public CompletableFuture<Void> handleObjectUpdate(String token, PropertyCollector.ObjectUpdate update, Object callback) {
         received.add(update);
         return CompletableFuture.completedFuture(null);
      }

      @Override
      public CompletableFuture<Void> handleErrorUpdate(String token, Throwable fault, Object callback) {
         received.add(fault);
         return CompletableFuture.completedFuture(null);
      }

      Object next() throws InterruptedException {
         // Waits at most 20 s; a null result means nothing arrived, and the test fails.
         Object next = received.poll(20, TimeUnit.SECONDS);
         assertNotNull(next, "nothing reached the handler");
         return next;
      }

      /** The keys in the extension list that the next update carries. */
      Object[] nextKeys() throws InterruptedException {
         // Reads only the first change, since the spec asks for a single property.
         PropertyCollector.PropertyChange change = ((PropertyCollector.ObjectUpdate) next()).getChangeSet()[0];
         assertEquals("extensionList", change.getName());
         // Sorts the keys so that two handlers' lists compare equal element by element.
         return Arrays.stream((Extension[]) change.getVal()).map(Extension::getKey).sorted().toArray();
      }
   }

   /**
    * Builds a filter for one property of one object, with no traversal beyond it.
    */
   static FilterSpec spec(ManagedObjectReference obj, String property) {
      PropertyCollector.PropertySpec prop = new PropertyCollector.PropertySpec();
      prop.setType(obj.getType());
      prop.setPathSet(new String[] { property });
      PropertyCollector.ObjectSpec objSpec = new PropertyCollector.ObjectSpec();
      objSpec.setObj(obj);
      FilterSpec spec = new FilterSpec();
      spec.setPropSet(new PropertyCollector.PropertySpec[] { prop });
      spec.setObjectSet(new PropertyCollector.ObjectSpec[] { objSpec });
      return spec;
   }

   static void register(VcRunnable vc, String key) throws Exception {
      Extension extension = new Extension();
      extension.setKey(key);
      BlockingFuture<Void> done = new BlockingFuture<>();
      // registerExtension is asynchronous; waiting on the future makes sure the change has
      // happened before the test reads the next update.
      vc.getClient().createStub(ExtensionManager.class, vc.getContent().getExtensionManager()).registerExtension(extension, done);
      done.get();
   }

   @Test
   void subscriptionsGetTheExtensionListThenEachChange() {
      withVc(vc -> {
         ManagedObjectReference em = vc.getContent().getExtensionManager();
         Handler kept = new Handler();
         Handler dropped = new Handler();
         // Both subscriptions exist before any connection; updates start only once newConnection
         // supplies the client and the collector's value.
         pcm.subscribe(spec(em, "extensionList"), false, kept, null);
         String token = pcm.subscribe(spec(em, "extensionList"), false, dropped, null);
         pcm.newConnection(vc.getClient(), vc.getContent().getPropertyCollector().getValue());
         // The first update carries the current extension list.
         Object[] before = kept.nextKeys();
         assertArrayEquals(before, dropped.nextKeys());

         register(vc, "pcm.a");
         assertTrue(Arrays.asList(kept.nextKeys()).contains("pcm.a"));
         dropped.next();
         // Four updates: the initial list and the change, once for each of the two subscribers.
         assertEquals(4, pcm.getStats().numberOfUpdatesReceived);
         assertEquals(4, pcm.getStats().numberOfUpdatesDispatched);
         pcm.resetStats();
         assertEquals(0, pcm.getStats().numberOfUpdatesReceived);

         // After unsubscribe and stop, pcm.b is registered while the manager has no connection, so
         // the next connection's initial update must already contain it.
         pcm.unsubscribe(token);
         pcm.stop();
         register(vc, "pcm.b");
         pcm.newConnection(vc.getClient(), vc.getContent().getPropertyCollector().getValue());
         // Two keys more than at first: pcm.a and pcm.b.
         assertEquals(before.length + 2, kept.nextKeys().length);
         // Only kept is subscribed now, so one update has been dispatched since the reset.
         assertEquals(1, pcm.getStats().numberOfUpdatesDispatched);

         pcm.shutDown();
         // shutDown reports a fault with this message to the remaining subscriber and nothing to
         // the unsubscribed one.
         assertEquals("PropertyCollector manager is shutdown.", ((Throwable) kept.next()).getMessage());
         assertTrue(dropped.received.isEmpty());
      });
   }

   @Test
   void updatesAfterAFaultTheHandlerRethrowsAreStillHandled() throws Exception {
      // Queues the fault and then throws it back into the adapter.
      Handler rethrowing = new Handler() {
         @Override
         public CompletableFuture<Void> handleErrorUpdate(String token, Throwable fault, Object callback) {
            received.add(fault);
            throw (RuntimeException) fault;
         }
      };
      ManagedObjectNotFound fault = new ManagedObjectNotFound();
      PropertyCollector.ObjectUpdate update = new PropertyCollector.ObjectUpdate();

      // Runnable::run as the executor runs tasks on the calling thread, which lets the assertion
      // read the queue right after the call.
      new AsyncUpdateHandlerAdapter(rethrowing, Runnable::run).onUpdatesAvailable("token",
            List.of(new PCUpdate(fault), new PCUpdate(new PropertyCollector.ObjectUpdate[] { update })).iterator(), null);

      // Both the fault and the later update arrive, in order, so the thrown exception didn't stop
      // the rest of the batch.
      assertEquals(List.of(fault, update), List.copyOf(rethrowing.received));
   }

   @Test
   void errorsReachTheHandlerAndAVanishedCollectorIsReplaced() {
      withVc(vc -> {
         ManagedObjectReference em = vc.getContent().getExtensionManager();
         FilterSpec refused = spec(em, "extensionList");
         // A spec with reportMissingObjectsInResults set to false is rejected when subscribe is
         // called.
         refused.reportMissingObjectsInResults = false;
         assertThrows(IllegalArgumentException.class, () -> pcm.subscribe(refused, false, new Handler(), null));

         pcm.newConnection(vc.getClient(), vc.getContent().getPropertyCollector().getValue());
         Handler unknown = new Handler();
         // This subscription is made after the connection exists; an unknown property comes back
         // to the handler as InvalidProperty.
         pcm.subscribe(spec(em, "noSuchProperty"), false, unknown, null);
         assertInstanceOf(InvalidProperty.class, unknown.next());
         Handler missing = new Handler();
         // An object id that doesn't exist reaches the handler as ManagedObjectNotFound.
         pcm.subscribe(spec(new ManagedObjectReference("ExtensionManager", "gone"), "extensionList"), false, missing, null);
         assertInstanceOf(ManagedObjectNotFound.class, missing.next());

         Handler kept = new Handler();
         pcm.subscribe(spec(em, "extensionList"), false, kept, null);
         kept.nextKeys();
         // The session collector ends with the session that made it; the manager makes another.
         SessionManager sm = vc.getClient().createStub(SessionManager.class, vc.getContent().getSessionManager());
         // Logging in again on the same client gives a new session; the next nextKeys shows that
         // the manager resumed delivery to kept with the full list.
         sm.logout();
         BlockingFuture<UserSession> login = new BlockingFuture<>();
         sm.login(USER, PASS, null, login);
         login.get();
         kept.nextKeys();
      });
   }
}
