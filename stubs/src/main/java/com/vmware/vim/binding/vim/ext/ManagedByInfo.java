/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim.ext;

import com.vmware.vim.binding.vmodl.DynamicData;

/** Marks an entity as managed by an extension, as an entity of one of its types. */
public class ManagedByInfo extends DynamicData {
   private static final long serialVersionUID = 1L;
   private String extensionKey;
   private String type;

   public String getExtensionKey() { return extensionKey; }
   public void setExtensionKey(String extensionKey) { this.extensionKey = extensionKey; }
   public String getType() { return type; }
   public void setType(String type) { this.type = type; }
}
