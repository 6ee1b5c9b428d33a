/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim.vApp;

import com.vmware.vim.binding.vim.option.ArrayUpdateSpec;

public class PropertySpec extends ArrayUpdateSpec {
   private static final long serialVersionUID = 1L;
}
