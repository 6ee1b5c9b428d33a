/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.core.types;

import java.util.List;

public interface VmodlVersion {
   Class<?> getVersionClass();

   String getVersionId();

   String getNamespace();

   /** The parents, nearest first. */
   List<VmodlVersion> getParentVersion();

   /** True if a stub of the given version may be served through this one: it is this or a parent. */
   boolean isCompatible(VmodlVersion other);

   boolean isInternal();
}
