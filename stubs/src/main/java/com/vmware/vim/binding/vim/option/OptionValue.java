/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim.option;

import com.vmware.vim.binding.vmodl.DynamicData;

public class OptionValue extends DynamicData {
   private static final long serialVersionUID = 1L;
   private String key;
   private Object value;

   public String getKey() { return key; }
   public void setKey(String key) { this.key = key; }
   public Object getValue() { return value; }
   public void setValue(Object value) { this.value = value; }
}
