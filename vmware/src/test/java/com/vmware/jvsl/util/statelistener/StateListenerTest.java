/*
 * Checks state notifications by key: a waiter that blocks until one of the given states arrives,
 * and a notifier that reports the expected states seen so far. Both listen through a registry that
 * delivers states by key, and the waiter receives only while it is listening.
 */
package com.vmware.jvsl.util.statelistener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class StateListenerTest {
   private final StateListenerRegistry<String> registry = new StateListenerRegistry<>();

   @Test
   public void waiterReturnsTheStateNotifiedFromAnotherThread() throws Exception {
      StateChangeWaiter<String> waiter = new StateChangeWaiter<>("vm-1", registry);
      waiter.startListeningForChanges();
      // Starting a second time is rejected.
      assertThrows(IllegalStateException.class, waiter::startListeningForChanges);
      // RUNNING arrives before the wait and is not among the awaited states, so it does not appear
      // in the result.
      registry.notifyListener("vm-1", "RUNNING");
      Thread notifier = new Thread(() -> registry.notifyListener("vm-1", "DONE", 100));
      notifier.start();

      // Returns only the awaited states that arrived, here DONE, within the given wait.
      assertEquals(List.of("DONE"), waiter.waitStateChange(new String[] { "FAILED", "DONE" }, 5000));
      notifier.join();
      // After DONE has been returned, waiting again for FAILED times out with an empty list.
      assertTrue(waiter.waitStateChange(new String[] { "FAILED" }, 10).isEmpty());
      waiter.stopListeningForChanges();
      // After stopping, notifications no longer reach the waiter.
      registry.notifyListener("vm-1", "FAILED");
      assertTrue(waiter.waitStateChange(new String[] { "FAILED" }, 10).isEmpty());
   }

   @Test
   public void notifierReportsExpectedStatesSeenSoFar() {
      List<List<String>> calls = new ArrayList<>();
      registry.registerListener("vm-1", new StateChangeNotifier<>(new ExpectedStatesNotificationListener<String>() {
         @Override
         public String[] getExpectedStates() {
            return new String[] { "A", "B" };
         }

         @Override
         public void onStatesExpected(List<String> seen) {
            calls.add(seen);
            // The exception is thrown on every call, yet later notifications still reach the
            // listener.
            throw new IllegalStateException("listener failures are logged");
         }
      }));

      // X is not expected, so it causes no call; B gives [B]; then A gives [A, B], in the order of
      // the expected states rather than the order they arrived in.
      registry.notifyListener("vm-1", "X");
      registry.notifyListener("vm-1", "B");
      registry.notifyListener("vm-1", "A");

      assertEquals(List.of(List.of("B"), List.of("A", "B")), calls);
   }
}
