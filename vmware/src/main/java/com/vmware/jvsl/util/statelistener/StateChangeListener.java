/*
 * Callback that StateListenerRegistry invokes with an object id, the new state and a progress
 * value.
 */
package com.vmware.jvsl.util.statelistener;

public interface StateChangeListener<T> {

   void onStateChanged(String id, T state, Integer progress);
}
