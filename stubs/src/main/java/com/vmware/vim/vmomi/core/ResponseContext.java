/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.core;

import java.util.Map;

/** Values that come back with the answer to a call. */
public interface ResponseContext extends Map<String, Object> {
}
