/*
 * Shows what a subclass of AbstractAsyncTaskMonitor supplies and checks the result through the
 * future from startMonitorTask. Once started, PollingMonitor reads the task's info every 20 ms on
 * its own thread and passes each snapshot to the base class through pushUpdate. tryComplete
 * decides from a snapshot whether to settle the result with a value or an error. The test powers
 * on vm-1, records each state the progress callback sees, and expects success, with running seen
 * along the way and success last.
 */
package com.vmware.jvsl.util.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.jvsl.util.ApplianceTest;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/** AbstractAsyncTaskMonitor through a subclass that polls an appliance task. */
public class AbstractAsyncTaskMonitorTest extends ApplianceTest {

   /** The caller's part: poll the task, complete with its state on success, fail with its error. */
   static class PollingMonitor extends AbstractAsyncTaskMonitor<TaskInfo.State, TaskInfo> {
      /**
       * Stub for the monitored task, made from the same reference that is handed to the base
       * class.
       */
      private final Task task;
      /**
       * Each monitor owns one scheduler thread, which doStop shuts down.
       */
      private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor();
      /**
       * Set by doStart and cancelled by doStop, so doStop relies on doStart having run first.
       */
      private ScheduledFuture<?> polling;

      PollingMonitor(Client client, ManagedObjectReference taskRef, AsyncProgressMonitor<TaskInfo> progress) {
         super(taskRef, progress);
         task = client.createStub(Task.class, taskRef);
      }

      @Override
      protected void doStart() {
         // A delay of 0 polls at once; a fixed delay of 20 ms counts from the end of one poll to
         // the start of the next, so a slow getInfo stretches the gap instead of stacking polls.
         polling = poller.scheduleWithFixedDelay(() -> pushUpdate(task.getInfo()), 0, 20, TimeUnit.MILLISECONDS);
      }

      @Override
      protected void doStop() {
         // false lets a poll already in progress finish; shutdown then ends the thread once it is
         // idle.
         polling.cancel(false);
         poller.shutdown();
      }

      @Override
      protected void tryComplete(TaskInfo ti, Consumer<TaskInfo.State> result, Consumer<Throwable> error) {
         // Queued and running snapshots match neither branch, so they call neither consumer.
         if (ti.getState() == TaskInfo.State.success) {
            result.accept(ti.getState());
         } else if (ti.getState() == TaskInfo.State.error) {
            error.accept(ti.getError());
         }
      }
   }

   @Test
   public void completesOnTheTaskSuccess() {
      withVc(USER, vc -> {
         List<TaskInfo.State> seen = new CopyOnWriteArrayList<>();
         PollingMonitor monitor = new PollingMonitor(vc.getClient(), vm(vc, "vm-1").powerOn(null), (ref, ti) -> {
            seen.add(ti.getState());
            return CompletableFuture.completedFuture(null);
         });
         // Waits up to 20 seconds for the future; a timeout throws and fails the test.
         assertEquals(TaskInfo.State.success, monitor.startMonitorTask().get(20, TimeUnit.SECONDS));
         assertTrue(seen.contains(TaskInfo.State.running));
         // The last snapshot the progress callback received must be the success one.
         assertEquals(TaskInfo.State.success, seen.get(seen.size() - 1));
      });
   }
}
