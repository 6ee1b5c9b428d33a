/*
 * Plain snapshot of the manager's two counters, filled by getStats().
 */
package com.vmware.jvsl.pcm;

public class Stats {
   public int numberOfUpdatesReceived;
   public int numberOfUpdatesDispatched;
}
