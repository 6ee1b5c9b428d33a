/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.Summary;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

/** A virtual machine; the operations that change it return the reference of a Task. */
@wsdlName("VirtualMachine")
public interface VirtualMachine extends ManagedEntity {
   /** The vApp that holds the machine, or null. */
   ManagedObjectReference getParentVApp();

   ConfigInfo getConfig();

   void getConfig(Future<ConfigInfo> result);

   Summary getSummary();

   ManagedObjectReference reconfigure(ConfigSpec spec);

   void reconfigure(ConfigSpec spec, Future<ManagedObjectReference> task);

   /** Asks the guest to shut down; returns at once. */
   void shutdownGuest();

   ManagedObjectReference powerOff();

   /** host may be null. */
   ManagedObjectReference powerOn(ManagedObjectReference host);

   enum PowerState {
      poweredOff, poweredOn, suspended
   }
}
