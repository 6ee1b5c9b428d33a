/*
 * Blocks a caller until one of a set of states is recorded for a single object id. onStateChanged
 * records each state and wakes waiters under the list's lock. Call startListeningForChanges before
 * the states can arrive and stopListeningForChanges afterwards, because the registry accepts only
 * one listener per id and throws on a second registration.
 */
package com.vmware.jvsl.util.statelistener;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Listens for state changes for an object with a specified id.
 *
 * Waits until any of a specific set of states is seen.
 *
 * @param <T> - the state type
 *
 */
public class StateChangeWaiter<T> extends StateChangeListenerBase<T> {

   protected final String objectId;
   protected final StateListenerRegistry<T> stateListenerRegistry;

   public StateChangeWaiter(final String objectId, final StateListenerRegistry<T> stateListenerRegistry) {
      super();
      this.objectId = objectId;
      this.stateListenerRegistry = stateListenerRegistry;
   }

   public void startListeningForChanges() {
      stateListenerRegistry.registerListener(objectId, this);
   }

   /**
    * timeout is in milliseconds. Returns the matched expected states, or an empty list on timeout
    * or interrupt. States recorded before this call also count, so a state that has already been
    * seen returns immediately.
    */
   public List<T> waitStateChange(T[] expectedStates, int timeout) {
      final Calendar deadline = Calendar.getInstance();
      deadline.add(Calendar.MILLISECOND, timeout);
      synchronized (allEncounteredStates) {
         List<T> result;
         while (true) {
            result = getEncounteredSates(expectedStates);
            if (!result.isEmpty()) {
               break;
            }
            final Calendar currentTime = Calendar.getInstance();
            if (currentTime.after(deadline)) {
               // timer expired
               result = new LinkedList<T>();
               break;
            }
            try {
               // wait releases the lock and resumes on notifyAll from onStateChanged or after at
               // most one second, so the deadline is rechecked at least once a second; a timeout
               // of 500 can therefore last about a second.
               allEncounteredStates.wait(1000);
            } catch (InterruptedException ie) {
               // this is a valid termination condition
               result = new LinkedList<T>();
               break;
            }
         }
         return result;
      }
   }

   @Override
   public void onStateChanged(String id, T state, Integer progress) {
      synchronized (allEncounteredStates) {
         super.onStateChanged(id, state, progress);
         // Notifying under the same lock means a waiter cannot miss a state recorded between its
         // check and its wait.
         allEncounteredStates.notifyAll();
      }
   }

   public void stopListeningForChanges() {
      stateListenerRegistry.unregisterListener(objectId);
   }
}
