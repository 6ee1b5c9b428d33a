/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceInstanceContent extends DynamicData {
   private static final long serialVersionUID = 1L;
   private ManagedObjectReference sessionManager;
   private ManagedObjectReference profileManager;

   public ManagedObjectReference getSessionManager() { return sessionManager; }
   public void setSessionManager(ManagedObjectReference sessionManager) { this.sessionManager = sessionManager; }
   public ManagedObjectReference getProfileManager() { return profileManager; }
   public void setProfileManager(ManagedObjectReference profileManager) { this.profileManager = profileManager; }
}
