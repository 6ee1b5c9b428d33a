/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DynamicData;

public class KeyValue extends DynamicData {
   private static final long serialVersionUID = 1L;
   private String key;
   private String value;

   public String getKey() { return key; }
   public void setKey(String key) { this.key = key; }
   public String getValue() { return value; }
   public void setValue(String value) { this.value = value; }
}
