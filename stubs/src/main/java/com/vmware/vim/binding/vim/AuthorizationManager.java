/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodName;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

/** Roles and the permissions that grant them to principals on entities. */
@wsdlName("AuthorizationManager")
public interface AuthorizationManager extends ManagedObject {
   void setEntityPermissions(ManagedObjectReference entity, Permission[] permissions);

   void getRoleList(Future<Role[]> result);

   /** Delivers the id of the new role. */
   void addRole(String name, String[] privIds, Future<Integer> result);

   void updateRole(int roleId, String newName, String[] privIds, Future<Void> result);

   void removeRole(int roleId, boolean failIfUsed, Future<Void> result);

   /** One answer per privilege id, in order: whether the session holds it on the entity. */
   boolean[] hasPrivilegeOnEntity(ManagedObjectReference entity, String sessionId, String[] privIds);

   void hasPrivilegeOnEntity(ManagedObjectReference entity, String sessionId, String[] privIds, Future<boolean[]> result);

   void disableMethods(ManagedObjectReference[] entities, DisabledMethodRequest[] methods, String sourceId, boolean scope);

   void enableMethods(ManagedObjectReference[] entities, MethodName[] methods, String sourceId);

   DisabledMethodInfo[] queryDisabledMethods(ManagedObjectReference entity);

   class Role extends DynamicData {
      private static final long serialVersionUID = 1L;
      private int roleId;
      private boolean system;
      private String name;
      private String[] privilege;

      public int getRoleId() { return roleId; }
      public void setRoleId(int roleId) { this.roleId = roleId; }
      public boolean isSystem() { return system; }
      public void setSystem(boolean system) { this.system = system; }
      public String getName() { return name; }
      public void setName(String name) { this.name = name; }
      public String[] getPrivilege() { return privilege; }
      public void setPrivilege(String[] privilege) { this.privilege = privilege; }
   }

   /** A method to disable; callers fill the public fields. */
   class DisabledMethodRequest extends DynamicData {
      private static final long serialVersionUID = 1L;
      public MethodName method;
      public String reasonId;
   }

   /** A disabled method of an entity and the sources that disabled it. */
   class DisabledMethodInfo extends DynamicData {
      private static final long serialVersionUID = 1L;
      private MethodName method;
      private DisabledMethodSource[] sources;

      public MethodName getMethod() { return method; }
      public void setMethod(MethodName method) { this.method = method; }
      public DisabledMethodSource[] getSources() { return sources; }
      public void setSources(DisabledMethodSource[] sources) { this.sources = sources; }
   }

   class DisabledMethodSource extends DynamicData {
      private static final long serialVersionUID = 1L;
      private String sourceId;

      public String getSourceId() { return sourceId; }
      public void setSourceId(String sourceId) { this.sourceId = sourceId; }
   }

   class Permission extends DynamicData {
      private static final long serialVersionUID = 1L;
      private ManagedObjectReference entity;
      private String principal;
      private boolean group;
      private int roleId;
      private boolean propagate;

      public Permission() {
      }

      public Permission(ManagedObjectReference entity, String principal, boolean group, int roleId,
            boolean propagate) {
         this.entity = entity;
         this.principal = principal;
         this.group = group;
         this.roleId = roleId;
         this.propagate = propagate;
      }

      public ManagedObjectReference getEntity() { return entity; }
      public void setEntity(ManagedObjectReference entity) { this.entity = entity; }
      public String getPrincipal() { return principal; }
      public void setPrincipal(String principal) { this.principal = principal; }
      public boolean isGroup() { return group; }
      public void setGroup(boolean group) { this.group = group; }
      public int getRoleId() { return roleId; }
      public void setRoleId(int roleId) { this.roleId = roleId; }
      public boolean isPropagate() { return propagate; }
      public void setPropagate(boolean propagate) { this.propagate = propagate; }
   }
}
