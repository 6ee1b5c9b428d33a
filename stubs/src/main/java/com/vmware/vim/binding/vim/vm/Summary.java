/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DynamicData;

public class Summary extends DynamicData {
   private static final long serialVersionUID = 1L;
   private RuntimeInfo runtime;

   public RuntimeInfo getRuntime() { return runtime; }
   public void setRuntime(RuntimeInfo runtime) { this.runtime = runtime; }
}
