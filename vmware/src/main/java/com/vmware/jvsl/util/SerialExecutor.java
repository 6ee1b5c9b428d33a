/*
 * Runs its tasks one at a time, in the order given, each on a thread of the parent executor. The
 * next task goes to the parent only when the previous one has finished, also when it threw.
 */
package com.vmware.jvsl.util;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {
   private final Queue<Runnable> tasks = new ArrayDeque<>();
   private final Executor parent;
   private Runnable active;

   public SerialExecutor(Executor parent) {
      this.parent = parent;
   }

   @Override
   public synchronized void execute(Runnable task) {
      tasks.add(() -> {
         try {
            task.run();
         } finally {
            scheduleNext();
         }
      });
      if (active == null) {
         scheduleNext();
      }
   }

   private synchronized void scheduleNext() {
      active = tasks.poll();
      if (active != null) {
         parent.execute(active);
      }
   }
}
