/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim.version;

/** Marker class of a VMODL version, registered in VmodlVersionMap. */
public class v7_0_2_0 {
}
