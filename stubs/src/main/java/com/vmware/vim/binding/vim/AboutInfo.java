/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DynamicData;

/** What the server says about itself. */
public class AboutInfo extends DynamicData {
   private static final long serialVersionUID = 1L;
   private String version;

   public String getVersion() { return version; }
   public void setVersion(String version) { this.version = version; }
}
