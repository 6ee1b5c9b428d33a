/*
 * Maps each object id to one listener and forwards state notifications to it. The
 * ConcurrentHashMap lets registration, removal and notification run from different threads.
 */
package com.vmware.jvsl.util.statelistener;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of listeners for a specific type of events.
 *
 */
public class StateListenerRegistry <T> {
  private static final Logger log = LoggerFactory.getLogger(StateListenerRegistry.class);

  protected final ConcurrentHashMap<String, StateChangeListener<T>> stateListeners = new ConcurrentHashMap<String, StateChangeListener<T>>();

  public void registerListener (final String objectId, final StateChangeListener<T> listener) {
     // putIfAbsent makes the check and the insert a single atomic step; a second registration for
     // the same id keeps the first listener and throws.
     if (stateListeners.putIfAbsent(objectId, listener) != null) {
        log.error("Listener already registered for id: " + objectId);
        throw new IllegalStateException("Listener already registered");
     }
  }

  public void unregisterListener (final String objectId) {
     stateListeners.remove(objectId);
  }

  public void notifyListener (final String objectId, T state) {
    // The short form passes a progress of 0.
    notifyListener(objectId, state, 0);
  }

  public void notifyListener (final String objectId, T state, Integer progress) {
    // Notifications for ids with no listener are dropped silently, and listener exceptions are
    // logged rather than propagated.
    StateChangeListener<T> listener = stateListeners.get(objectId);
    if (listener != null) {
      try {
        listener.onStateChanged(objectId, state, progress);
      } catch (Exception e) {
        log.error(String.format("Error calling listener for object %s with state %s", objectId, state), e);
      }
    }
  }
}
