/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vmodl.DynamicData;

public class VirtualDevice extends DynamicData {
   private static final long serialVersionUID = 1L;

   /** What backs a device; each kind of backing is a subclass. */
   public static class BackingInfo extends DynamicData {
      private static final long serialVersionUID = 1L;
   }
}
