/*
 * Declares a server that produces VcServerView user views and also accepts connection monitor
 * registrations.
 */
package com.vmware.jvsl.sessions.net;

public interface VcServer extends Server<VcServerView>, ConnectionMonitorRegistry {
   VcServerView getVcUserView();
}
