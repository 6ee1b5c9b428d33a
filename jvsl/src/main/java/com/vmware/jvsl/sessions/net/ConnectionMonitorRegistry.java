package com.vmware.jvsl.sessions.net;

/**
 * A registry for {@link ConnectionMonitor}s. Classes that want to receive
 * connection events should register here.
 *
 */
public interface ConnectionMonitorRegistry {
   /**
    * Register a {@link ConnectionMonitor}.
    *
    * @param connectionMonitor {@link ConnectionMonitor} instance for receiving
    *                          connection state notifications.
    * @return id of the connection monitor used to remove the instance from the
    *         registry
    */
   String addMonitor(ConnectionMonitor connectionMonitor);

   /**
    * Unregister a {@link ConnectionMonitor}.
    *
    * @param id   id of the connection monitor that has to be deleted from the
    *             registry
    * @return The removed {@link ConnectionMonitor} instance
    */
   ConnectionMonitor removeMonitor(String id);
}
