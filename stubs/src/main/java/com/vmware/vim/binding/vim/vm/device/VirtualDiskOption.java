/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vmodl.DynamicData;

public class VirtualDiskOption extends DynamicData {
   private static final long serialVersionUID = 1L;

   /** The modes of a raw disk mapping, named as a backing's compatibilityMode gives them. */
   public enum CompatibilityMode {
      virtualMode, physicalMode
   }
}
