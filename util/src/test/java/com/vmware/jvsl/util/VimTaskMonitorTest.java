/*
 * Runs real tasks on the appliance's VMs and waits on them with VimTaskMonitor in two forms. The
 * static waitForTask takes one task reference, and an instance collects several task stubs, waits
 * for all of them, then answers per task. The first test reconfigures vm-2 and then powers it on
 * and off, checking that each task succeeded and that the progress callback fired. The second
 * powers off vm-3, expects InvalidState, and checks that the error is kept per task and counted by
 * areAllSuccessful.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.vmomi.client.Client;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** VimTaskMonitor on the appliance's reconfigure and power tasks. */
public class VimTaskMonitorTest extends ApplianceTest {

   @Test
   public void waitsForReconfigureAndPowerTasks() {
      withVc(USER, vc -> {
         Client client = vc.getClient();
         VirtualMachine vm = vm(vc, "vm-2");
         OptionValue option = new OptionValue();
         option.setKey("k");
         option.setValue("v");
         ConfigSpec spec = new ConfigSpec();
         spec.setExtraConfig(new OptionValue[] { option });
         // waitForTask takes the client and the raw reference that reconfigure returns, and gives
         // back the finished TaskInfo.
         assertEquals(TaskInfo.State.success, VimTaskMonitor.waitForTask(client, vm.reconfigure(spec)).getState());

         // powerOn and powerOff return plain references, but the instance monitor takes Task
         // stubs, so they are made through the client.
         Task on = client.createStub(Task.class, vm.powerOn(null));
         Task off = client.createStub(Task.class, vm.powerOff());
         List<Integer> progress = new ArrayList<>();
         VimTaskMonitor monitor = new VimTaskMonitor();
         // Only the power-on task gets a progress consumer; power-off is added without one.
         monitor.addTask(on, progress::add);
         monitor.addTask(off);
         monitor.waitForCompletion();
         assertEquals(TaskInfo.State.success, monitor.getState(on));
         assertEquals(TaskInfo.State.success, monitor.getState(off));
         assertTrue(VimTaskMonitor.areAllSuccessful(monitor.getTaskInfos()));
         // Progress must have been reported at least once for the power-on task.
         assertFalse(progress.isEmpty());
         assertEquals(VirtualMachine.PowerState.poweredOff, vm.getSummary().getRuntime().getPowerState());
      });
   }

   @Test
   public void failingTaskGivesItsError() {
      withVc(USER, vc -> {
         Client client = vc.getClient();
         Task off = client.createStub(Task.class, vm(vc, "vm-3").powerOff());
         VimTaskMonitor monitor = new VimTaskMonitor();
         monitor.addTask(off);
         monitor.waitForCompletion();
         assertEquals(TaskInfo.State.error, monitor.getState(off));
         assertInstanceOf(InvalidState.class, monitor.getError(off));
         // The list holds the power-off's error info, so the result cannot be all successful.
         assertFalse(VimTaskMonitor.areAllSuccessful(List.of(VimTaskMonitor.waitForTask(client,
               vm(vc, "vm-3").powerOn(null)), monitor.getTaskInfo(off))));
      });
   }
}
