/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.server.session;

/** A server-side session. */
public interface Session {
   String getId();
}
