package com.vmware.jvsl.sessions.net;

import com.vmware.jvsl.pcm.PropertyCollectorManager;

/**
 * Common behaviour of all server views which support PropertyCollector.
 *
 */
public interface PropertyCollectibleView {
   /**
    * @return The manager of the property collectors available for this
    *         server.
    */
   PropertyCollectorManager getPropertyCollectorManager();
}
