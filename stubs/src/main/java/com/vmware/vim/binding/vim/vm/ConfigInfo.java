/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vApp.VmConfigInfo;
import com.vmware.vim.binding.vmodl.DynamicData;

/** A virtual machine's configuration: its extra key/value options and its vApp properties. */
public class ConfigInfo extends DynamicData {
   private static final long serialVersionUID = 1L;
   private OptionValue[] extraConfig;
   private VmConfigInfo vAppConfig;

   public OptionValue[] getExtraConfig() { return extraConfig; }
   public void setExtraConfig(OptionValue[] extraConfig) { this.extraConfig = extraConfig; }
   public VmConfigInfo getVAppConfig() { return vAppConfig; }
   public void setVAppConfig(VmConfigInfo vAppConfig) { this.vAppConfig = vAppConfig; }
}
