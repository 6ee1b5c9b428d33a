/*
 * Removes a registered extension from the server in a fixed order: first its roles, then the
 * proxies of its server URLs, then the extension registration. The key and role list come from the
 * parsed ExtensionData passed in, while execute looks up the live extension to find its servers.
 * Every server call uses a BlockingFuture that get waits on, so the steps run one after another.
 * An extension that is not found is left alone without error.
 */
package com.vmware.jvsl.cfg;

import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ProxyService;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Command that removes the specified extension.
 *
 */
public class UnregisterExtensionCommand implements Command {

   /**
    * This reference keeps a copy of the extension data
    * and is used by removeRoles() to identify the list of
    * roles that need to be removed.
    */
   final private ExtensionXmlParser.ExtensionData extensionData;
   private final ExtensionManager extManager;
   private final AuthorizationManager authManager;
   private final ProxyService proxyService;
   private final String hmsExtKey;
   /**
    * Forwarded unchanged to every removeRole call.
    */
   private final boolean dontRemoveUsedRoles;

   public UnregisterExtensionCommand(final ExtensionXmlParser.ExtensionData extensionData,
                                     final ExtensionManager extManager,
                                     final AuthorizationManager authManager,
                                     final ProxyService proxyService) {
      // Defaults the flag to false.
      this(extensionData, extManager, authManager, proxyService, false);
   }

   public UnregisterExtensionCommand(final ExtensionXmlParser.ExtensionData extensionData,
                                     final ExtensionManager extManager,
                                     final AuthorizationManager authManager,
                                     final ProxyService proxyService,
                                     final boolean dontRemoveUsedRoles) {
      this.extensionData = extensionData;
      this.hmsExtKey = extensionData.getKey();
      this.extManager = extManager;
      this.authManager = authManager;
      this.proxyService = proxyService;
      this.dontRemoveUsedRoles = dontRemoveUsedRoles;
   }

   /*
    * Unregister the extension, after removing its roles and the proxies
    * of its servers.
    */
   @Override
   public void execute() throws ConfigException {
      try {
         Future<Extension> fExt = new BlockingFuture<Extension>();
         extManager.findExtension(hmsExtKey, fExt);
         // get blocks until findExtension answers; a null result means the key is not registered.
         Extension ext = fExt.get();
         if (ext != null) {
            System.out.print("INFO: Unregistering extension with key ");
            System.out.println(hmsExtKey + " ...");

            // Roles go first, so a failing role lookup aborts before any proxy or the registration
            // is touched.
            removeRoles();

            // Proxy cleanup is optional; with no proxyService, or an extension without servers, it
            // is skipped.
            if (proxyService != null && ext.getServer() != null) {
               for (Extension.ServerInfo info : ext.getServer()) {
                  ProxyConfigurator.removeProxy(proxyService,info.url);
               }
            }
            Future<Void> f = new BlockingFuture<Void>();
            extManager.unregisterExtension(hmsExtKey, f);
            // Waits so that the success message prints only after the server confirms.
            f.get();
            System.out.println("INFO: Unregistrations done.");
         }
      } catch (ExecutionException e) {
         // The ExecutionException is unwrapped so that the server's own fault becomes the cause;
         // every other exception is wrapped as it is.
         throw new ConfigException(10,
                                   "Internal error.", e.getCause());
      } catch (Exception ex) {
         throw new ConfigException(10,
                                   "Internal error.", ex);
      }
   }

   /**
    * Determines which roles that exist on the server have to be removed.
    * Therefore, each role of the extension is compared to the roles that
    * exist on the server and the role will be removed if it is
    * matching an existing role on the server.
    * @throws Exception
    */
   private void removeRoles() throws Exception {

      final AuthorizationManager.Role[] extensionRoles = extensionData.getRoleInfo();
      // holds the extension roles by name, to be matched against
      // the roles on the server
      final Map<String, AuthorizationManager.Role> rolesToRemoveMap =
            new HashMap<String, AuthorizationManager.Role>();
      // Roles are matched by name only; with duplicate names the last one wins, and the server
      // role's id is the one used for removal.
      for (AuthorizationManager.Role role : extensionRoles) {
         rolesToRemoveMap.put(role.getName(), role);
         System.out.println("INFO: Found role to remove: " + role.getName());
      }

      // get roles from server
      Future<AuthorizationManager.Role[]> fRoles = new BlockingFuture<AuthorizationManager.Role[]>();
      authManager.getRoleList(fRoles);
      AuthorizationManager.Role[] existingRoles = fRoles.get();
      Collection<AuthorizationManager.Role> rolesToRemove = new ArrayList<AuthorizationManager.Role>();

      // A null role list from the server is treated as no roles, so nothing is removed.
      if (existingRoles != null) {
         for (AuthorizationManager.Role role : existingRoles) {
             String roleName = role.getName();
            if (rolesToRemoveMap.get(roleName) != null) {
               // the extension role exists on the server -> remove it
               System.out.println("INFO: Role exists, will be removed: " + roleName);
               rolesToRemove.add(role);
            }
         }
      }

      removeRoles(rolesToRemove);
   }

   /**
    * Removes the roles listed in the collection. Prints a warning if the role
    * could not be removed.
    *
    * @param roles
    *            roles to be removed
    * @throws Exception
    */
   private void removeRoles(Collection<AuthorizationManager.Role> roles) throws Exception {
      for (AuthorizationManager.Role role : roles) {
         System.out.println("INFO: Removing role...: " + role.getName());
         final Future<Void> fRemoveRole = new BlockingFuture<Void>();
         // The flag is removeRole's second argument, which in the vSphere API makes removal fail
         // for a role still in use; such a failure lands in the catch below.
         authManager.removeRole(role.getRoleId(), dontRemoveUsedRoles,
                                fRemoveRole);
         try {
            // Only ExecutionException is downgraded to a warning, and the loop then carries on
            // with the next role; any other exception propagates and stops the unregistration.
            fRemoveRole.get();
         } catch (ExecutionException e) {
            System.out.println("WARN: Failed to remove role: " + role.getName());
         }
      }
   }

}
