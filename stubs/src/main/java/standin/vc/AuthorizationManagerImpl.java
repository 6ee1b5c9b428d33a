/* Stand-in for the VC server this project talks to (no vendor code): its permissions. */
package standin.vc;

import com.vmware.vim.binding.vim.AuthorizationManager.Permission;
import com.vmware.vim.binding.vim.fault.UserNotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.Endpoint;
import standin.sso.Directory;

/** The permissions set on the entities of the endpoint, each for a principal that SSO (the directory) knows. */
public class AuthorizationManagerImpl {
   private final Endpoint endpoint;
   private final Directory directory;
   /** By entity, by principal. */
   private final Map<ManagedObjectReference, Map<String, Permission>> permissions = new HashMap<>();

   public AuthorizationManagerImpl(Endpoint endpoint, Directory directory) {
      this.endpoint = endpoint;
      this.directory = directory;
   }

   /** Sets the permissions of their principals on the entity, in place of those they had there. */
   public synchronized void setEntityPermissions(ManagedObjectReference entity, Permission[] permissions) {
      if (entity == null || endpoint.lookup(entity) == null) {
         throw new ManagedObjectNotFound();
      }
      for (Permission p : permissions) {
         if (directory.find(p.getPrincipal()) == null) {
            UserNotFound fault = new UserNotFound();
            fault.setMessage(p.getPrincipal());
            throw fault;
         }
      }
      ManagedObjectReference ref = new ManagedObjectReference(entity.getType(), entity.getValue());
      for (Permission p : permissions) {
         this.permissions.computeIfAbsent(ref, e -> new LinkedHashMap<>()).put(p.getPrincipal(),
               new Permission(ref, p.getPrincipal(), p.isGroup(), p.getRoleId(), p.isPropagate()));
      }
   }

   /** The permissions set on the entity itself. */
   public synchronized Permission[] getPermissions(ManagedObjectReference entity) {
      return permissions.getOrDefault(new ManagedObjectReference(entity.getType(), entity.getValue()), Map.of()).values()
            .toArray(new Permission[0]);
   }
}
