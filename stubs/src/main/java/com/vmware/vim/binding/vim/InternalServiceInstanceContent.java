/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class InternalServiceInstanceContent extends DynamicData {
   private static final long serialVersionUID = 1L;
   private ManagedObjectReference proxyService;
   private ManagedObjectReference hbrManager;

   public ManagedObjectReference getProxyService() { return proxyService; }
   public void setProxyService(ManagedObjectReference proxyService) { this.proxyService = proxyService; }
   public ManagedObjectReference getHbrManager() { return hbrManager; }
   public void setHbrManager(ManagedObjectReference hbrManager) { this.hbrManager = hbrManager; }
}
