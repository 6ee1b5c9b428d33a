/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.server.session;

/** An object kept in a server session; told when the session ends. */
public interface SessionObject {
   void sessionClosed();
}
