/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.DynamicData;

public class RuntimeInfo extends DynamicData {
   private static final long serialVersionUID = 1L;
   private VirtualMachine.PowerState powerState;

   public VirtualMachine.PowerState getPowerState() { return powerState; }
   public void setPowerState(VirtualMachine.PowerState powerState) { this.powerState = powerState; }
}
