/*
 * Adds a finished task's outcome to the shared task fields: completion time, error, success flag
 * and result. The class is marked for asynchronous processing. The constructor refuses a success
 * flag paired with an error.
 */
package com.vmware.hms.app.event;

import java.util.Calendar;

/**
 * This object contains all the data relating to an HMS task finished event expressed as an object
 */
@AsyncEvent
public class HmsTaskFinishedEvent extends HmsTaskEvent {

   private static final long serialVersionUID = 1L;
   private final Calendar completeTime;
   private final Exception error;
   private boolean success;
   private final Object result;

   public HmsTaskFinishedEvent(String id, String taskName, String taskManagedEntityId, String taskTypeId, String requestedExecutorId, String taskTag,
         Boolean autoAbort, Calendar queueTime, Calendar startTime, Calendar completeTime, Exception error, boolean success, Object result) {
      super(id, taskName, taskManagedEntityId, taskTypeId, requestedExecutorId, taskTag, autoAbort, queueTime, startTime);
      this.completeTime = completeTime;
      this.error = error;
      this.success = success;
      this.result = result;
      // The check runs after super and all assignments, and it enforces one rule only: success
      // implies a null error. A failed task may still have a null error. Example: success=true
      // with new Exception("x") throws IllegalArgumentException.
      if (success && error != null) {
         throw new IllegalArgumentException("successful task cannot have error");
      }
   }

   public static long getSerialversionuid() {
      return serialVersionUID;
   }

   public Long getCompleteTime() {
      return (this.completeTime == null) ? null : this.completeTime.getTimeInMillis();
   }

   public Exception getError() {
      return this.error;
   }

   public boolean isSuccess() {
      return this.success;
   }

   public Object getResult() {
      return this.result;
   }

   @Override
   public String toString() {
      StringBuilder sb = asString();
      sb.append("; completeTime: ").append(getCompleteTime());
      // Only the error's message is printed, not its class or stack trace. A null error, or an
      // error without a message, prints "null".
      sb.append("; error: ").append((this.error == null) ? null : this.error.getMessage());
      sb.append("; success: ").append(this.success);
      sb.append("; result: ").append(this.result);
      sb.append(']');
      return sb.toString();
   }
}
