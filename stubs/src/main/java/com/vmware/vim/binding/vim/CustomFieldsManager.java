/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("CustomFieldsManager")
public interface CustomFieldsManager extends ManagedObject {
   class Value extends DynamicData {
      private static final long serialVersionUID = 1L;
   }

   class FieldDef extends DynamicData {
      private static final long serialVersionUID = 1L;
   }
}
