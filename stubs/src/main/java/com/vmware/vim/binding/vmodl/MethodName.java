/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vmodl;

/** Names a method of a managed-object type, as in the disabled-methods lists. */
public class MethodName extends DynamicData {
   private static final long serialVersionUID = 1L;
   private String name;

   public String getName() { return name; }
   public void setName(String name) { this.name = name; }
}
