/*
 * Listener that, after each state change, passes every expected state seen so far to an
 * ExpectedStatesNotificationListener.
 */
package com.vmware.jvsl.util.statelistener;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateChangeNotifier<T> extends StateChangeListenerBase<T> {

   private static final Logger log = LoggerFactory.getLogger(StateChangeWaiter.class);

   private final ExpectedStatesNotificationListener<T> stateChangeListener;

   public StateChangeNotifier(ExpectedStatesNotificationListener<T> stateChangeListener) {
      super();
      this.stateChangeListener = stateChangeListener;
   }

   @Override
   public void onStateChanged(String id, T state, Integer progress) {
      List<T> result = null;
      // Recording and matching happen under the list's lock so a concurrent change cannot alter
      // the list mid-scan; the callback itself runs outside the lock.
      synchronized (allEncounteredStates) {
         super.onStateChanged(id, state, progress);
         result = getEncounteredSates(stateChangeListener.getExpectedStates());
      }
      // The history is never cleared, so once an expected state has arrived, every later change
      // triggers the callback again with it included.
      if (!result.isEmpty()) {
         try {
            stateChangeListener.onStatesExpected(result);
         } catch (Exception e) {
            log.error(String.format("Error notifying listener for expected states"), e);
         }
      }
   }
}
