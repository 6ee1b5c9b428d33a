/*
 * Removes vApp (OVF) properties by id from a virtual machine. It reads the VM's config, builds one
 * remove spec for each matching property and submits them together in a single reconfigure. It
 * then blocks until VimTaskMonitor reports the task's outcome. Each remote call is made
 * synchronous by waiting on a BlockingFuture, so the steps run strictly in order.
 */
package com.vmware.jvsl.util;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.option.ArrayUpdateSpec;
import com.vmware.vim.binding.vim.vApp.PropertyInfo;
import com.vmware.vim.binding.vim.vApp.PropertySpec;
import com.vmware.vim.binding.vim.vApp.VmConfigInfo;
import com.vmware.vim.binding.vim.vApp.VmConfigSpec;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Utility class for removing OVF properties from VMs.
 */
public class OvfPropertyCleaner
{

    /**
     * Remove all properties with the given id from the VM.
     * @return the reconfigure task's result, or null if no properties were removed.
     */
    public static TaskInfo removeProperty(String propName, ManagedObjectReference vmRef, Client vc)
        throws InterruptedException, ExecutionException
    {
        final VirtualMachine vm = vc.createStub(VirtualMachine.class, vmRef);
        // get() blocks until getConfig completes. Interruption and call failures reach the caller
        // as InterruptedException or ExecutionException.
        final Future<ConfigInfo> configFuture = new BlockingFuture<ConfigInfo>();
        vm.getConfig(configFuture);
        final ConfigInfo config = configFuture.get();
        final VmConfigInfo vappConfig = config.getVAppConfig();
        // A VM without vApp options, or whose options hold no properties, has no property to remove.
        if (vappConfig == null || vappConfig.getProperty() == null) {
            return null;
        }
        List<PropertySpec> propSpecs = new ArrayList<PropertySpec>();
        // Several properties can share the same id. Each match gets its own remove spec.
        for (PropertyInfo prop : vappConfig.getProperty()) {
            if (propName.equals(prop.getId())) {
                PropertySpec ps = new PropertySpec();
                //remove the property
                ps.setRemoveKey(prop.getKey());
                ps.setOperation(ArrayUpdateSpec.Operation.remove);
                propSpecs.add(ps);
            }
        }
        // Returns before any reconfigure is sent when nothing matched, so a null result means no
        // task was created.
        if (propSpecs.isEmpty()) {
            return null;
        }

        final VmConfigSpec vmConfigSpec = new VmConfigSpec();
        vmConfigSpec.setProperty(propSpecs.toArray(new PropertySpec[0]));
        final ConfigSpec configSpec = new ConfigSpec();
        // Only the vApp section of the ConfigSpec is filled in.
        configSpec.setVAppConfig(vmConfigSpec);

        final Future<ManagedObjectReference> reconfigTaskFuture = new BlockingFuture<ManagedObjectReference>();
        vm.reconfigure(configSpec, reconfigTaskFuture);
        // The reconfigure future yields the task's reference, which is wrapped in a Task stub so
        // that VimTaskMonitor.waitForTask can wait on it.
        final Task task = vc.createStub(Task.class, reconfigTaskFuture.get());
        return VimTaskMonitor.waitForTask(task);
    }

}
