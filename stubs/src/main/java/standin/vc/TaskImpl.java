/* Stand-in for the VC server this project talks to (no vendor code): one of its tasks. */
package standin.vc;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;

import java.util.concurrent.Callable;

/** Queued when made; running, then success with the work's result or error with its fault, as the work runs. */
public class TaskImpl {
   private TaskInfo.State state = TaskInfo.State.queued;
   private Integer progress;
   private Object result;
   private MethodFault error;

   public synchronized TaskInfo getInfo() {
      TaskInfo info = new TaskInfo();
      info.setState(state);
      info.setProgress(progress);
      info.setResult(result);
      info.setError(error);
      return info;
   }

   /** Runs the work, taking at least the given time. */
   void run(Callable<Object> work, long millis) throws InterruptedException {
      synchronized (this) {
         state = TaskInfo.State.running;
         progress = 0;
      }
      Thread.sleep(millis);
      try {
         Object done = work.call();
         synchronized (this) {
            result = done;
            progress = 100;
            state = TaskInfo.State.success;
         }
      } catch (Exception e) {
         synchronized (this) {
            error = e instanceof MethodFault ? (MethodFault) e : new RuntimeFault(e.toString());
            state = TaskInfo.State.error;
         }
      }
   }
}
