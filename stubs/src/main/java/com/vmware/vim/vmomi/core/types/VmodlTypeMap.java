/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.MethodName;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

import java.lang.reflect.Method;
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
      "com.vmware.vim.binding.vim.Folder", "com.vmware.vim.binding.vim.Datacenter", "com.vmware.vim.binding.vim.Datastore",
      "com.vmware.vim.binding.vim.VirtualApp", "com.vmware.vim.binding.vim.VirtualMachine", "com.vmware.vim.binding.vim.Task",
      "com.vmware.vim.binding.vim.ExtensionManager",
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

   /** @return the type of that wire name, or null */
   public VmodlType getVmodlType(String wsdlName) {
      return getLoadedVmodlType(wsdlName);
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

      /** A method is known by its Java name, which is also its wire name here. */
      @Override
      public ManagedMethod getMethod(String name) {
         for (Method m : getTypeClass().getMethods()) {
            if (m.getName().equals(name)) {
               return new MoMethod(this, m);
            }
         }
         return null;
      }
   }

   /** The SDK knows no privileges: those are for the server to require. */
   private static final class MoMethod implements ManagedMethod {
      private final ManagedObjectType owner;
      private final Method method;

      MoMethod(ManagedObjectType owner, Method method) {
         this.owner = owner;
         this.method = method;
      }

      @Override public String getName() { return method.getName(); }
      @Override public String getWsdlName() { return method.getName(); }
      @Override public String getPrivilegeId() { return null; }
      @Override public ManagedObjectType getManagedObjectType() { return owner; }

      @Override
      public VmodlField[] getParameters() {
         Class<?>[] types = method.getParameterTypes();
         int count = types.length > 0 && Future.class.isAssignableFrom(types[types.length - 1]) ? types.length - 1 : types.length;
         VmodlField[] fields = new VmodlField[count];
         for (int i = 0; i < count; i++) {
            String name = method.getParameters()[i].getName();
            fields[i] = new VmodlField() {
               @Override public String getName() { return name; }
               @Override public String GetPrivilegeId() { return null; }
            };
         }
         return fields;
      }

      @Override
      public MethodName getMethodName() {
         MethodName name = new MethodName();
         name.setName(method.getName());
         return name;
      }
   }
}
