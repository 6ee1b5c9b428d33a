/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client.common;

/** One outgoing call of a binding. */
public interface Request {
}
