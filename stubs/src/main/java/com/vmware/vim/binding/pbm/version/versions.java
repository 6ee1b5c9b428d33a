/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.pbm.version;

import java.util.List;

/** The PBM versions this SDK speaks, preferred first. */
public final class versions {
   public static final List<Class<?>> PBM_VERSIONS_LIST = List.of(v7_0_2_0.class);

   private versions() {
   }
}
