/*
 * Signals that a task has started, carrying only the shared task fields, and is marked for
 * asynchronous processing.
 */
package com.vmware.hms.app.event;

import java.util.Calendar;

/**
 * This object contains all the data relating to an HMS task started event expressed as an object
 */
@AsyncEvent
public class HmsTaskStartedEvent extends HmsTaskEvent {

   private static final long serialVersionUID = 1L;

   public HmsTaskStartedEvent(String id, String taskName, String taskManagedEntityId, String taskTypeId, String requestedExecutorId, String taskTag,
         Boolean autoAbort, Calendar queueTime, Calendar startTime) {
      super(id, taskName, taskManagedEntityId, taskTypeId, requestedExecutorId, taskTag, autoAbort, queueTime, startTime);
   }

   @Override
   public String toString() {
      // Closes the bracket left open by asString, giving for example HmsTaskStartedEvent[id: t1;
      // ...; startTime: null].
      StringBuilder sb = asString();
      sb.append(']');
      return sb.toString();
   }
}
