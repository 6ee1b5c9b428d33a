/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vmodl;

public class LocalizableMessage extends DynamicData {
   private static final long serialVersionUID = 1L;
}
