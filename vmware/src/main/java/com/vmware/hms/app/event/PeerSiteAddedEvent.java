/*
 * Published when a peer site is added. The site id is both the event source and a separate field
 * returned by getSiteId.
 */
package com.vmware.hms.app.event;

import org.springframework.context.ApplicationEvent;

/**
 * An event for when a peer site is added.
 */
public class PeerSiteAddedEvent extends ApplicationEvent {

   private final String siteId;

   public PeerSiteAddedEvent(String siteId) {
      super(siteId);
      this.siteId = siteId;
   }

   public String getSiteId() {
      return siteId;
   }
}
