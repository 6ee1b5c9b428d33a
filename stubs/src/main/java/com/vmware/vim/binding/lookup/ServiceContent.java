/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.lookup;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceContent extends DynamicData {
   private static final long serialVersionUID = 1L;
   private ManagedObjectReference serviceRegistration;

   public ManagedObjectReference getServiceRegistration() { return serviceRegistration; }
   public void setServiceRegistration(ManagedObjectReference serviceRegistration) { this.serviceRegistration = serviceRegistration; }
}
