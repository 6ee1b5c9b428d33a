/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.server.common;

/** How a call reached the server. */
public interface BindingInfo {
}
