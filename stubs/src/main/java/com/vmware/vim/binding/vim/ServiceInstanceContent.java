/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceInstanceContent extends DynamicData {
   private static final long serialVersionUID = 1L;
   private ManagedObjectReference sessionManager;
   private ManagedObjectReference extensionManager;
   private ManagedObjectReference propertyCollector;
   private ManagedObjectReference datastoreNamespaceManager;
   private ManagedObjectReference rootFolder;
   private ManagedObjectReference authorizationManager;
   private AboutInfo about;

   public ManagedObjectReference getSessionManager() { return sessionManager; }
   public void setSessionManager(ManagedObjectReference sessionManager) { this.sessionManager = sessionManager; }
   public ManagedObjectReference getExtensionManager() { return extensionManager; }
   public void setExtensionManager(ManagedObjectReference extensionManager) { this.extensionManager = extensionManager; }
   public ManagedObjectReference getPropertyCollector() { return propertyCollector; }
   public void setPropertyCollector(ManagedObjectReference propertyCollector) { this.propertyCollector = propertyCollector; }
   public ManagedObjectReference getDatastoreNamespaceManager() { return datastoreNamespaceManager; }
   public void setDatastoreNamespaceManager(ManagedObjectReference ref) { this.datastoreNamespaceManager = ref; }
   public ManagedObjectReference getRootFolder() { return rootFolder; }
   public void setRootFolder(ManagedObjectReference rootFolder) { this.rootFolder = rootFolder; }
   public ManagedObjectReference getAuthorizationManager() { return authorizationManager; }
   public void setAuthorizationManager(ManagedObjectReference ref) { this.authorizationManager = ref; }
   public AboutInfo getAbout() { return about; }
   public void setAbout(AboutInfo about) { this.about = about; }
}
