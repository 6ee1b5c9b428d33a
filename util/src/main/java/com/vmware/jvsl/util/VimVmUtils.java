/*
 * Powers virtual machines off and on through a vCenter client, waiting until each change has taken
 * effect. A hard power-off or a power-on runs as a vSphere task, which VimTaskMonitor waits on. If
 * that task does not succeed, its error is thrown. A soft power-off asks the guest to shut down
 * and then polls the VM's power state once a second until it reads poweredOff or the timeout in
 * seconds runs out.
 */
package com.vmware.jvsl.util;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class VimVmUtils {

    private static final int SLEEP_INTERVAL = 1000;
    public static final String VM_TOOLS_RUNNING_STATUS_PROPERTY_NAME = "guest.toolsRunningStatus";

	public static void shutdownVm(Client vcClient, String vmMoId,
			boolean useSoftPowerOff, int softPowerOffTimeout) throws TaskInProgress, InvalidState, InterruptedException, ExecutionException, Exception {

		// Builds the VM stub from the managed object id so that callers only need the id string.
		VirtualMachine vm = vcClient.createStub(VirtualMachine.class, new MoRef(VirtualMachine.class, vmMoId));
		if (useSoftPowerOff) {
			// shutdownGuest returns no task, so completion can only be detected by polling the
			// power state.
			vm.shutdownGuest();
			waitForPoweredOffState(softPowerOffTimeout, vm);
		} else {
			ManagedObjectReference powerOffTaskRef = vm.powerOff();
			Task powerOffTask = vcClient.createStub(Task.class, powerOffTaskRef);
			TaskInfo powerOffTaskInfo = VimTaskMonitor.waitForTask(powerOffTask);
			if (TaskInfo.State.success != powerOffTaskInfo.getState()) {
				throw powerOffTaskInfo.getError();
			}
		}
	}

	private static void waitForPoweredOffState(int timeout, VirtualMachine vm) throws InterruptedException, TimeoutException {
		waitForPowerState(vm, VirtualMachine.PowerState.poweredOff, timeout);
	}

	public static void waitForPowerState(VirtualMachine vm, VirtualMachine.PowerState powerState, int timeoutSeconds) throws InterruptedException, TimeoutException {
		// SLEEP_INTERVAL is 1000 ms, so multiplying converts seconds to milliseconds. For example,
		// 3 gives a deadline 3000 ms away.
		final long endTime = System.currentTimeMillis() + timeoutSeconds * SLEEP_INTERVAL;

		VirtualMachine.PowerState currentPowerState = null;

		// Checks the deadline, then sleeps, then reads. A timeout of 0 throws before any read, a
		// VM that is already in the target state still costs one second, and a timeout of 3 allows
		// about three reads before the check at about 3000 ms throws.
		do {
			if (System.currentTimeMillis() >= endTime) {
				throw new TimeoutException("Wait for power state: " + powerState);
			}
			Thread.sleep(SLEEP_INTERVAL);
			currentPowerState = vm.getSummary().getRuntime().getPowerState();
		} while (!powerState.equals(currentPowerState));
	}

	public static void powerOn(Client vcClient, VirtualMachine targetVm) throws Exception {
		ManagedObjectReference powerOnTaskRef = targetVm.powerOn(null);
		Task powerOnTask = vcClient.createStub(Task.class, powerOnTaskRef);
		TaskInfo powerOnTaskInfo = VimTaskMonitor.waitForTask(powerOnTask);
		if (TaskInfo.State.success != powerOnTaskInfo.getState()) {
			throw powerOnTaskInfo.getError();
		}
	}

}
