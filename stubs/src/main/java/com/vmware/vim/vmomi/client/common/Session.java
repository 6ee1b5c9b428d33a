/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client.common;

/** The server session a binding's calls run in. */
public interface Session {
   String getId();
}
