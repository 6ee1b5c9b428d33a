/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim.ext;

import com.vmware.vim.binding.vmodl.DynamicData;

public class ManagedEntityInfo extends DynamicData {
   private static final long serialVersionUID = 1L;
   private final String type;
   private final String smallIconUrl;
   private final String iconUrl;
   private final String description;

   public ManagedEntityInfo(String type, String smallIconUrl, String iconUrl, String description) {
      this.type = type;
      this.smallIconUrl = smallIconUrl;
      this.iconUrl = iconUrl;
      this.description = description;
   }
}
