/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim.vApp;

import com.vmware.vim.binding.vmodl.DynamicData;

public class VmConfigInfo extends DynamicData {
   private static final long serialVersionUID = 1L;
   private PropertyInfo[] property;

   public PropertyInfo[] getProperty() { return property; }
   public void setProperty(PropertyInfo[] property) { this.property = property; }
}
