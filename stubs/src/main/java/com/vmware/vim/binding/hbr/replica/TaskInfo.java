/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.MethodFault;

public class TaskInfo extends DynamicData {
   private static final long serialVersionUID = 1L;
   private State state;
   private Integer progress;
   private MethodFault error;
   private Object result;
   private boolean cancelable;
   private boolean canceled;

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
   public boolean isCanceled() { return canceled; }
   public void setCanceled(boolean canceled) { this.canceled = canceled; }

   public enum State {
      queued, running, success, error
   }
}
