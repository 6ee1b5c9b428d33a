/*
 * Base listener that records every state it is told about, duplicates included, and reports which
 * expected states appear in that history. Subclasses lock the list around both steps.
 */
package com.vmware.jvsl.util.statelistener;

import java.util.LinkedList;
import java.util.List;

public class StateChangeListenerBase<T> implements StateChangeListener<T> {

   protected final List<T> allEncounteredStates = new LinkedList<T>();

   /**
    * Returns those of the expected states that have been encountered so far.
    */
   protected List<T> getEncounteredSates(T[] expectedStates) {
      List<T> result = new LinkedList<T>();
      // The result follows the order of expectedStates, not the order of arrival, and matching
      // uses equals via contains.
      for (T expectedState : expectedStates) {
         if (allEncounteredStates.contains(expectedState)) {
            result.add(expectedState);
         }
      }
      return result;
   }

   @Override
   public void onStateChanged(String id, T state, Integer progress) {
      allEncounteredStates.add(state);
   }
}
