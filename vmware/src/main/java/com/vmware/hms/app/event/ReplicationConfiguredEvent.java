/*
 * Announces that a replication group was configured, with the group's mo-id as the event source,
 * and is marked for asynchronous processing.
 */
package com.vmware.hms.app.event;

import org.springframework.context.ApplicationEvent;

/**
 * An event to send notification that a replication group has been configured. We include the group
 * mo-id to allow registered observers to get a handle on which group is involved.
 */
@AsyncEvent
public class ReplicationConfiguredEvent extends ApplicationEvent {
   public ReplicationConfiguredEvent(String groupMoId) {
      super(groupMoId);
   }

   /**
    * This covariant override casts the source back to String. The cast always holds because the
    * only constructor takes a String.
    */
   @Override
   public String getSource() {
      return (String) super.getSource();
   }
}
