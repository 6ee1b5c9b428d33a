/*
 * Callback pair used by StateChangeNotifier: it supplies the states to watch for and receives
 * those encountered so far.
 */
package com.vmware.jvsl.util.statelistener;

import java.util.List;

public interface ExpectedStatesNotificationListener<T> {

   public T[] getExpectedStates();

   public void onStatesExpected(List<T> expectedStatesEncountered);
}
