/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DynamicData;

public class InternalServiceInstanceContent extends DynamicData {
   private static final long serialVersionUID = 1L;
}
