/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceContent extends DynamicData {
   private static final long serialVersionUID = 1L;
   private ManagedObjectReference sessionManager;
   private ManagedObjectReference configurationManagementService;
   private ManagedObjectReference principalManagementService;
   private ManagedObjectReference roleManagementService;

   public ManagedObjectReference getSessionManager() { return sessionManager; }
   public void setSessionManager(ManagedObjectReference sessionManager) { this.sessionManager = sessionManager; }
   public ManagedObjectReference getConfigurationManagementService() { return configurationManagementService; }
   public void setConfigurationManagementService(ManagedObjectReference configurationManagementService) { this.configurationManagementService = configurationManagementService; }
   public ManagedObjectReference getPrincipalManagementService() { return principalManagementService; }
   public void setPrincipalManagementService(ManagedObjectReference principalManagementService) { this.principalManagementService = principalManagementService; }
   public ManagedObjectReference getRoleManagementService() { return roleManagementService; }
   public void setRoleManagementService(ManagedObjectReference roleManagementService) { this.roleManagementService = roleManagementService; }
}
