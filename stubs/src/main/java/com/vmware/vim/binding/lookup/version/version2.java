/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.lookup.version;

/** Marker class of the Lookup Service VMODL version. */
public class version2 {
}
