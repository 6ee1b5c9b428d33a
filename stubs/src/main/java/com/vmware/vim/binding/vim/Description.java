/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DynamicData;

public class Description extends DynamicData {
   private static final long serialVersionUID = 1L;
   private String label;
   private String summary;

   public String getLabel() { return label; }
   public void setLabel(String label) { this.label = label; }
   public String getSummary() { return summary; }
   public void setSummary(String summary) { this.summary = summary; }
}
