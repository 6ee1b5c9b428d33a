/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.sso.version;

/** Marker class of the SSO admin VMODL version. */
public class version2 {
}
