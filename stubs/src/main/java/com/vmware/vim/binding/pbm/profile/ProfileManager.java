/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

/** Storage policy profiles. */
@wsdlName("PbmProfileManager")
public interface ProfileManager extends ManagedObject {
   ResourceType[] fetchResourceType();

   void fetchResourceType(Future<ResourceType[]> result);
}
