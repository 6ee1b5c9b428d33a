/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client.common;

/** The answer to one call of a binding. */
public interface Response {
}
