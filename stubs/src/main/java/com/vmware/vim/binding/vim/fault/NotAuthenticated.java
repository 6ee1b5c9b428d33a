/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim.fault;

/** The call needs a logged-in session. */
public class NotAuthenticated extends NoPermission {
   private static final long serialVersionUID = 1L;
}
