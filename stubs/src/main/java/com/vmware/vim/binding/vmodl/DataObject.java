/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vmodl;

import java.io.Serializable;

public interface DataObject extends Serializable {
}
