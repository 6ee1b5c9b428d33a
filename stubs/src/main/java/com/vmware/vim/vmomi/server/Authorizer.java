/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.server;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SecurityError;

import java.util.List;

/** Decides whether an incoming call holds the privileges it needs on the objects named. */
public interface Authorizer {
   void authorize(Activation activation, List<MoRefPrivilege> privileges, Future future);

   class MoRefPrivilege {
      private final ManagedObjectReference moRef;
      private final String privilege;

      public MoRefPrivilege(ManagedObjectReference moRef, String privilege) {
         this.moRef = moRef;
         this.privilege = privilege;
      }

      public ManagedObjectReference getManagedObjectReference() { return moRef; }
      public String getPrivilege() { return privilege; }
   }

   interface Future {
      void setAuthorized();

      void setSecurityError(SecurityError error);

      boolean isAuthorized();

      SecurityError getSecurityError();
   }
}
