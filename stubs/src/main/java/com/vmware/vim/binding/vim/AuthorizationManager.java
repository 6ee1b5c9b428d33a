/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.wsdlName;

/** Roles and the permissions that grant them to principals on entities. */
@wsdlName("AuthorizationManager")
public interface AuthorizationManager extends ManagedObject {
   void setEntityPermissions(ManagedObjectReference entity, Permission[] permissions);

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
