/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim.ext;

import com.vmware.vim.binding.vmodl.DynamicData;

public class SolutionManagerInfo extends DynamicData {
   private static final long serialVersionUID = 1L;
   private final TabInfo[] tab;
   private final String iconUrl;

   public SolutionManagerInfo(TabInfo[] tab, String iconUrl) {
      this.tab = tab;
      this.iconUrl = iconUrl;
   }

   public static class TabInfo extends DynamicData {
      private static final long serialVersionUID = 1L;
      private final String label;
      private final String url;

      public TabInfo(String label, String url) {
         this.label = label;
         this.url = url;
      }
   }
}
