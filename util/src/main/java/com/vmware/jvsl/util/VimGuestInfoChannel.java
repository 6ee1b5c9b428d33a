/*
 * Passes string values through a virtual machine's extra configuration under keys prefixed with
 * guestinfo. send writes one key by reconfiguring the VM and blocks until the resulting task
 * finishes, and receive reads the current configuration and looks the key up. The VirtualMachine
 * supplies the configuration calls, and the Client turns the returned task reference into a Task
 * stub that VimTaskMonitor waits on.
 */
package com.vmware.jvsl.util;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

import java.util.concurrent.ExecutionException;

public class VimGuestInfoChannel {
    private static final String guestInfoPrefix = "guestinfo.";
    private final VirtualMachine vm;
    private final Client client;

    public VimGuestInfoChannel(final VirtualMachine vm, final Client client) {
        this.vm = vm;
        this.client = client;
    }

    public void send(final String key, final String value) throws InterruptedException, ExecutionException {
        OptionValue dataToSend = new OptionValue();
        dataToSend.setKey(guestInfoPrefix + key);
        dataToSend.setValue(value);

        ConfigSpec reconfigureOptions = new ConfigSpec();
        reconfigureOptions.setExtraConfig(new OptionValue[]{dataToSend});

        ManagedObjectReference taskMoRef;
        try {
            // Any failure to start the reconfigure, checked or not, is wrapped in
            // ExecutionException, so callers handle one exception type for both start failures and
            // task failures.
            taskMoRef = this.vm.reconfigure(reconfigureOptions);
        } catch (Exception e) {
            throw new ExecutionException(e);
        }

        Task reconfigureTask = client.createStub(Task.class, taskMoRef);

        VimTaskMonitor monitor = new VimTaskMonitor();
        monitor.addTask(reconfigureTask);
        monitor.waitForCompletion();
        // A task ending in the error state becomes an ExecutionException carrying the monitor's
        // error for that task; other end states return normally.
        if (monitor.getState(reconfigureTask) == TaskInfo.State.error) {
            throw new ExecutionException(monitor.getError(reconfigureTask));
        }
    }

    public String receive(final String key) {
        ConfigInfo config = vm.getConfig();
        OptionValue[] extraConfig = config.getExtraConfig();
        String guestInfoKey = guestInfoPrefix + key;
        String value = null;
        for (OptionValue ov : extraConfig) {
            // The first entry with this key and a String value wins; an entry with the key but a
            // non-String value is skipped and the scan goes on, and null is returned when no entry
            // qualifies.
            if (ov.getKey().equals(guestInfoKey)) {
                Object o = ov.getValue();
                if (o instanceof String) {
                    value = o.toString();
                    break;
                }
            }
        }
        return value;
    }
}
