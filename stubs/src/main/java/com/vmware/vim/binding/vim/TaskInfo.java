/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.MethodFault;

/** The state of a Task: queued, running, then success (with a result) or error (with the fault). */
public class TaskInfo extends DynamicData {
   private static final long serialVersionUID = 1L;
   /** Read directly by callers, beside getState(). */
   public State state;
   private Integer progress;
   private MethodFault error;
   private Object result;
   private boolean cancelable;
   private boolean cancelled;

   public State getState() { return state; }
   public void setState(State state) { this.state = state; }
   public Integer getProgress() { return progress; }
   public void setProgress(Integer progress) { this.progress = progress; }
   public MethodFault getError() { return error; }
   public void setError(MethodFault error) { this.error = error; }
   public Object getResult() { return result; }
   public void setResult(Object result) { this.result = result; }
   public boolean isCancelable() { return cancelable; }
   public void setCancelable(boolean cancelable) { this.cancelable = cancelable; }
   public boolean isCancelled() { return cancelled; }
   public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

   public enum State {
      queued, running, success, error
   }
}
