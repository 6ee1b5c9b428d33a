/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The VMODL types known by name: the managed-object interfaces of this stand-in, and any class asked for. */
public final class VmodlTypeMap {
   private static final String[] MANAGED_OBJECTS = {
      "com.vmware.vim.binding.vim.ServiceInstance", "com.vmware.vim.binding.vim.SessionManager",
      "com.vmware.vim.binding.vim.AuthorizationManager", "com.vmware.vim.binding.vim.ProxyService",
      "com.vmware.vim.binding.vim.HbrManager", "com.vmware.vim.binding.vim.DatastoreNamespaceManager",
      "com.vmware.vim.binding.vmodl.query.PropertyCollector", "com.vmware.vim.binding.vmodl.query.PropertyCollector$Filter",
      "com.vmware.vim.binding.pbm.ServiceInstance", "com.vmware.vim.binding.pbm.auth.SessionManager",
      "com.vmware.vim.binding.pbm.profile.ProfileManager", "com.vmware.vim.binding.lookup.ServiceInstance",
      "com.vmware.vim.binding.lookup.ServiceRegistration", "com.vmware.vim.binding.sso.SessionManager",
      "com.vmware.vim.binding.sso.admin.ServiceInstance", "com.vmware.vim.binding.sso.admin.ConfigurationManagementService",
      "com.vmware.vim.binding.sso.admin.PrincipalManagementService", "com.vmware.vim.binding.sso.admin.RoleManagementService",
   };
   private static final VmodlTypeMap INSTANCE = new VmodlTypeMap();

   private final Map<String, VmodlType> byName = new ConcurrentHashMap<>();

   private VmodlTypeMap() {
      for (String name : MANAGED_OBJECTS) {
         try {
            getLoadedVmodlType(Class.forName(name));
         } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
         }
      }
   }

   /** @return the type of that wire name, or null */
   public VmodlType getLoadedVmodlType(String wsdlName) {
      return byName.get(wsdlName);
   }

   /** @return the type of a class that carries a wsdlName, or null */
   public VmodlType getLoadedVmodlType(Class<?> typeClass) {
      wsdlName name = typeClass.getAnnotation(wsdlName.class);
      if (name == null) {
         return null;
      }
      return byName.computeIfAbsent(name.value(), n -> ManagedObject.class.isAssignableFrom(typeClass)
            ? new MoType(typeClass, n) : new Type(typeClass, n));
   }

   public static final class Factory {
      private Factory() {
      }

      public static VmodlTypeMap getTypeMap() {
         return INSTANCE;
      }
   }

   private static class Type implements VmodlType {
      private final Class<?> typeClass;
      private final String wsdlName;

      Type(Class<?> typeClass, String wsdlName) {
         this.typeClass = typeClass;
         this.wsdlName = wsdlName;
      }

      @Override public Class<?> getTypeClass() { return typeClass; }
      @Override public String getWsdlName() { return wsdlName; }
      @Override public String toString() { return wsdlName; }
   }

   private static final class MoType extends Type implements ManagedObjectType {
      MoType(Class<?> typeClass, String wsdlName) {
         super(typeClass, wsdlName);
      }
   }
}
