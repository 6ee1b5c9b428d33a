/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim.vApp;

import com.vmware.vim.binding.vmodl.DynamicData;

/** A vApp property: its key in the VM's property list, and its id. */
public class PropertyInfo extends DynamicData {
   private static final long serialVersionUID = 1L;
   private int key;
   private String id;

   public int getKey() { return key; }
   public void setKey(int key) { this.key = key; }
   public String getId() { return id; }
   public void setId(String id) { this.id = id; }
}
