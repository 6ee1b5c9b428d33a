/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.DynamicData;

/** A kind of resource that profiles apply to. */
public class ResourceType extends DynamicData {
   private static final long serialVersionUID = 1L;
   private String resourceType;

   public String getResourceType() { return resourceType; }
   public void setResourceType(String resourceType) { this.resourceType = resourceType; }
}
