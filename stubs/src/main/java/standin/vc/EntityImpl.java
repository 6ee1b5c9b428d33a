/* Stand-in for the VC server this project talks to (no vendor code): an object of its inventory tree. */
package standin.vc;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import standin.Endpoint;

/**
 * A folder, datacenter, datastore, vApp or VM. A VM or vApp inside a vApp has no parent, only its
 * parent vApp; permissions reach it from there.
 */
public class EntityImpl {
   final ManagedObjectReference ref;
   private final String name;
   private final ManagedObjectReference parent;
   final ManagedObjectReference parentVApp;
   final AuthorizationManagerImpl authorization;

   EntityImpl(ManagedObjectReference ref, String name, ManagedObjectReference parent, ManagedObjectReference parentVApp,
         AuthorizationManagerImpl authorization) {
      this.ref = ref;
      this.name = name;
      this.parent = parent;
      this.parentVApp = parentVApp;
      this.authorization = authorization;
   }

   public String getName() {
      return name;
   }

   public ManagedObjectReference getParent() {
      return parent;
   }

   /** The ids of the roles the calling session's user holds here. */
   public int[] getEffectiveRole() {
      return authorization.effectiveRoles(ref, Endpoint.caller().getSession().getUserName()).stream()
            .mapToInt(Integer::intValue).toArray();
   }

   /** The entity above this one: the parent, else the parent vApp, else null. */
   ManagedObjectReference up() {
      return parent != null ? parent : parentVApp;
   }

   /** A vApp or a VM: either may sit in a vApp. */
   public static class InVApp extends EntityImpl {
      InVApp(ManagedObjectReference ref, String name, ManagedObjectReference parent, ManagedObjectReference parentVApp,
            AuthorizationManagerImpl authorization) {
         super(ref, name, parent, parentVApp, authorization);
      }

      public ManagedObjectReference getParentVApp() {
         return parentVApp;
      }
   }
}
