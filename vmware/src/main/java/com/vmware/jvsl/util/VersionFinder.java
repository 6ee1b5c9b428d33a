/*
 * Looks up the VMODL version that a binding class belongs to, in the map returned by
 * VmodlVersionMap.Factory.
 */
package com.vmware.jvsl.util;

import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

public class VersionFinder {

   public VmodlVersion findVersion(Class clazz) {
      return VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(clazz);
   }

}
