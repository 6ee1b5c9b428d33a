/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SecurityError;

/** A privilege is missing on an object; the missing privileges are listed per entity. */
public class NoPermission extends SecurityError {
   private static final long serialVersionUID = 1L;
   private ManagedObjectReference object;
   private String privilegeId;
   private EntityPrivileges[] missingPrivileges;

   public NoPermission() {
   }

   public NoPermission(ManagedObjectReference object, String privilegeId, EntityPrivileges[] missingPrivileges) {
      this.object = object;
      this.privilegeId = privilegeId;
      this.missingPrivileges = missingPrivileges;
   }

   public ManagedObjectReference getObject() { return object; }
   public void setObject(ManagedObjectReference object) { this.object = object; }
   public String getPrivilegeId() { return privilegeId; }
   public void setPrivilegeId(String privilegeId) { this.privilegeId = privilegeId; }
   public EntityPrivileges[] getMissingPrivileges() { return missingPrivileges; }
   public void setMissingPrivileges(EntityPrivileges[] missingPrivileges) { this.missingPrivileges = missingPrivileges; }

   public static class EntityPrivileges extends DynamicData {
      private static final long serialVersionUID = 1L;
      private ManagedObjectReference entity;
      private String[] privilegeIds;

      public EntityPrivileges() {
      }

      public EntityPrivileges(ManagedObjectReference entity, String[] privilegeIds) {
         this.entity = entity;
         this.privilegeIds = privilegeIds;
      }

      public ManagedObjectReference getEntity() { return entity; }
      public void setEntity(ManagedObjectReference entity) { this.entity = entity; }
      public String[] getPrivilegeIds() { return privilegeIds; }
      public void setPrivilegeIds(String[] privilegeIds) { this.privilegeIds = privilegeIds; }
   }
}
