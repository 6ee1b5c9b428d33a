/*
 * Holds the fields shared by task-started and task-finished application events: an id that becomes
 * the event source, task identity strings, an auto-abort flag, and queue and start timestamps.
 * Subclasses pass all nine values to the constructor. Their toString starts from asString, adds
 * their own fields and then appends the closing bracket.
 */
package com.vmware.hms.app.event;

import java.util.Calendar;

import org.springframework.context.ApplicationEvent;

/**
 * This abstract class is the parent of both {@link HmsTaskStartedEvent} and {@link HmsTaskFinishedEvent}
 */
public abstract class HmsTaskEvent extends ApplicationEvent {

   private static final long serialVersionUID = 1L;
   private final String taskName;
   private final String taskManagedEntityId;
   private final String taskTypeId;
   private final String requestedExecutorId;
   private final String taskTag;
   private final Boolean autoAbort;
   private final Calendar queueTime;
   private final Calendar startTime;

   public HmsTaskEvent(String id, String taskName, String taskManagedEntityId, String taskTypeId, String requestedExecutorId, String taskTag,
         Boolean autoAbort, Calendar queueTime, Calendar startTime) {
      // The id becomes the ApplicationEvent source, and getId casts it back, so the source is
      // always the String given here. java.util.EventObject rejects a null source with
      // IllegalArgumentException, so a null id fails here.
      super(id);
      this.taskName = taskName;
      this.taskManagedEntityId = taskManagedEntityId;
      this.taskTypeId = taskTypeId;
      this.requestedExecutorId = requestedExecutorId;
      this.taskTag = taskTag;
      this.autoAbort = autoAbort;
      this.queueTime = queueTime;
      this.startTime = startTime;
   }

   public String getId() {
      return (String) getSource();
   }

   public String getTaskName() {
      return this.taskName;
   }

   public String getTaskManagedEntityId() {
      return this.taskManagedEntityId;
   }

   public String getTaskTypeId() {
      return this.taskTypeId;
   }

   public String getRequestedExecutorId() {
      return this.requestedExecutorId;
   }

   public String getTaskTag() {
      return this.taskTag;
   }

   public Boolean getAutoAbort() {
      return this.autoAbort;
   }

   /**
    * Times are returned as epoch milliseconds instead of Calendar objects, and as null when unset.
    * For example, a Calendar one second after the epoch gives 1000.
    */
   public Long getQueueTime() {
      return (this.queueTime == null) ? null : this.queueTime.getTimeInMillis();
   }

   public Long getStartTime() {
      return (this.startTime == null) ? null : this.startTime.getTimeInMillis();
   }

   /**
    * The bracket is left open and the live builder is returned so a subclass can append more
    * fields; the caller must append the closing ']' itself. Null fields print as "null".
    */
   protected StringBuilder asString() {
      StringBuilder sb = new StringBuilder();
      sb.append(getClass().getSimpleName()).append('[');
      sb.append("id: ").append(getSource());
      sb.append("; taskName: ").append(this.taskName);
      sb.append("; taskManagedEntityId: ").append(this.taskManagedEntityId);
      sb.append("; taskTypeId: ").append(this.taskTypeId);
      sb.append("; requestedExecutorId: ").append(this.requestedExecutorId);
      sb.append("; taskTag: ").append(this.taskTag);
      sb.append("; autoAbort: ").append(this.autoAbort);
      sb.append("; queueTime: ").append(getQueueTime());
      sb.append("; startTime: ").append(getStartTime());
      return sb;
   }
}
