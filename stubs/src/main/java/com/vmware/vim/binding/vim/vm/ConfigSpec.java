/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.ext.ManagedByInfo;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vApp.VmConfigSpec;
import com.vmware.vim.binding.vmodl.DynamicData;

/** The changes a reconfigure makes; what is left null stays as it was. */
public class ConfigSpec extends DynamicData {
   private static final long serialVersionUID = 1L;
   private OptionValue[] extraConfig;
   private VmConfigSpec vAppConfig;
   private ManagedByInfo managedBy;

   public OptionValue[] getExtraConfig() { return extraConfig; }
   public void setExtraConfig(OptionValue[] extraConfig) { this.extraConfig = extraConfig; }
   public VmConfigSpec getVAppConfig() { return vAppConfig; }
   public void setVAppConfig(VmConfigSpec vAppConfig) { this.vAppConfig = vAppConfig; }
   public ManagedByInfo getManagedBy() { return managedBy; }
   public void setManagedBy(ManagedByInfo managedBy) { this.managedBy = managedBy; }
}
