/*
 * Supplies a vCenter user's privileges by asking the local vCenter for the effective role ids on
 * an object and expanding them through a cached map from role id to role. init connects through
 * the ServerRegistry, loads every role through the admin view and publishes the map as
 * unmodifiable; both getPrivileges overloads run init lazily under the instance lock, refresh
 * re-runs it, and updateRoleList swaps in a new map. Privilege queries go through the vCenter user
 * view, and the root-folder overload resolves the root folder and delegates to the object
 * overload. Any query failure is logged and rethrown as a RuntimeFault carrying only a generic
 * message.
 */
package com.vmware.jvsl.security.authorization;

import com.vmware.jvsl.sessions.net.ServerRegistry;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A vCenter Privilege Supplier implementation that fetches privileges from vCenter.
 */
public class VcPrivilegeSupplier implements PrivilegeSupplier {

   private static final Logger log =
      LoggerFactory.getLogger("jvsl.security.authorization");

   private VcConnector vcConnector;
   /**
    * Set only after init fully succeeds, so a failed init is retried on the next query.
    */
   private boolean bInitialized = false;
   /**
    * Always replaced as a whole reference rather than changed in place, which is why readers copy
    * the reference before iterating.
    */
   private Map<Integer, AuthorizationManager.Role> mapRoles;
   private ServerRegistry serverRegistry;

   /**
    * @param serverRegistry The vCenter server registry
    */
   public VcPrivilegeSupplier(final ServerRegistry serverRegistry) {
      this.serverRegistry = serverRegistry;
   }

   /**
    * Collect the list of user priviledges from vCenter.
    * @param vcUserName VC user ID
    * @return  A collection of the user's privileges.
    * @throws RuntimeFault In case of problems collecting the user's privileges from vCenter
    */
   @Override
   public Privileges getPrivileges(final String vcUserName) throws RuntimeFault {
      log.debug("GET PRIVILEGES ()");

      // Only the initialization check holds the lock; the vCenter query itself runs outside it.
      synchronized (this) {
         if (!bInitialized) {
            init();
         }
      }

      try {
         final VcServerView vcView = vcConnector.getVcServerView();
         // The root folder comes from the service instance content of the user view's connection.
         final ManagedObjectReference rootFolderMO =
            vcView.getConnectionContext().getSic().getRootFolder();
         final Set<String> privileges = getPrivileges(rootFolderMO, vcUserName);
         return new Privileges(rootFolderMO, privileges);
      } catch (final Exception ex) {
         final String message = "Unable to collect user's (" + vcUserName + ") privileges.";
         log.error(message, ex);
         // The cause is logged but not attached, so callers see only the message.
         throw new RuntimeFault(message);
      }
   }

   /**
    * Collect the list of user priviledges from vCenter.
    * @param base VC managed entity to get the privileges on
    * @param vcUser VC user ID
    * @return A collection of the user's privileges.
    * @throws RuntimeFault In case of problems collecting the user's privileges from vCenter
    */
   @Override
   public Set<String> getPrivileges(final ManagedObjectReference base, final String vcUser) throws RuntimeFault {
      log.debug("GET PRIVILEGES (MANAGED OBJECT)");

      synchronized (this) {
         if (!bInitialized) {
            init();
         }
      }

      try {
         final Set<String> privilegeNames = new HashSet<String>();
         final VcServerView vcView = vcConnector.getVcServerView();
         final ManagedEntity managedEntity = vcView.createStub(ManagedEntity.class, base);

         // BlockingFuture turns the asynchronous stub call into a blocking one; get waits for
         // vCenter's reply and reports a failed call as ExecutionException.
         Future<int[]> futureER = new BlockingFuture<>();
         managedEntity.getEffectiveRole(futureER);
         final int[] roles = futureER.get();

         // Reading the field once keeps the whole loop on one role map even if updateRoleList
         // replaces it meanwhile.
         final Map<Integer, AuthorizationManager.Role> mapRolesCopy = mapRoles;

         // Privileges of all effective roles are merged into one set, e.g. role 1 with [A, B] and
         // role 2 with [B, C] give {A, B, C}.
         for (final int roleId : roles) {
            final AuthorizationManager.Role role = mapRolesCopy.get(roleId);
            final String[] privileges = role.getPrivilege();
            for (final String privilege : privileges) {
               privilegeNames.add(privilege);
            }
         }

         return privilegeNames;
      } catch (final Exception ex) {
         final String message = "Unable to collect user's (" + vcUser + ") privileges.";
         log.error(message, ex);
         throw new RuntimeFault(message);
      }
   }

   /**
    * Currently only user privilege and role refresh are supported.
    */
   @Override
   public synchronized void refresh() throws RuntimeFault {
      // Builds a new connector and reloads all roles; being synchronized, it cannot interleave
      // with the lazy init in getPrivileges.
      init();
   }

   /**
    * Not supported.
    */
   @Override
   public synchronized void refresh(final String user) throws RuntimeFault {
      throw new NotImplemented();
   }

   private void init() throws RuntimeFault {
       // A new connector is made on every init, so each refresh reads the local server from the
       // registry again.
       vcConnector = new VcConnector();

       // Load all roles
       try {
         // Roles are read through the admin view (true), while privilege queries later use the
         // user view.
         AuthorizationManager authorizationManager = vcConnector.getAuthorizationManager(true);
         Map<Integer, AuthorizationManager.Role> initialMapRoles = getAllRoles(authorizationManager);
         log.info("Initializing role cache [" + initialMapRoles.size() + " roles]");
         // If anything above throws, the previous map and the bInitialized flag stay as they were,
         // but the connector has already been replaced.
         mapRoles = Collections.unmodifiableMap(initialMapRoles);
       } catch (final Exception ex) {
         final String message = "Unable to init the " + this.getClass().getSimpleName() + ".";
         log.error(message, ex);
         throw new RuntimeFault(message);
       }

       bInitialized = true;
   }

   private static Map<Integer, AuthorizationManager.Role> getAllRoles(AuthorizationManager authorizationMng) throws InterruptedException, ExecutionException {

      Future<AuthorizationManager.Role[]> futureRoles = new BlockingFuture<>();

      authorizationMng.getRoleList(futureRoles);
      final AuthorizationManager.Role[] roles = futureRoles.get();

      return convertRoleListToMap(roles);
   }

   private static Map<Integer, AuthorizationManager.Role> convertRoleListToMap(AuthorizationManager.Role[] roleList) {
      // The synchronized map is only ever exposed wrapped in an unmodifiable view.
      Map<Integer, AuthorizationManager.Role> result = Collections.synchronizedMap(new HashMap<Integer, AuthorizationManager.Role>());

      // A null role list yields an empty map instead of failing.
      if (roleList != null) {
         for (AuthorizationManager.Role role : roleList) {
            // A repeated role id keeps the last role with that id.
            result.put(role.getRoleId(), role);
         }
      }

      return result;
   }

   /**
    * Update the role cache
    */
   public void updateRoleList(AuthorizationManager.Role[] replaceRoleList) {
      // Replaces only the map reference, leaving the connector and bInitialized alone, so a later
      // refresh reloads roles from vCenter and overwrites this list.
      Map<Integer, AuthorizationManager.Role> replaceRoleMap = convertRoleListToMap(replaceRoleList);
      log.info("Updating role cache [" + replaceRoleMap.size() + " roles]");
      mapRoles = Collections.unmodifiableMap(replaceRoleMap);
   }

   /**
    * Holds the local vCenter server fetched when init runs; if the registry call fails, the
    * constructor throws a RuntimeFault that aborts init.
    */
   private class VcConnector {

      private VcServer vcServer;

      public VcConnector() throws RuntimeFault {
         initConnector();
      }

      private void initConnector() throws RuntimeFault {
         try {
            vcServer = serverRegistry.getLocalVcServer();
         } catch (final Exception ex) {
            final String message = "Unable to connect to local VC.";
            log.error(message, ex);
            throw new RuntimeFault(message);
         }
      }

      AuthorizationManager getAuthorizationManager(final boolean bAdminView) {
         // true selects the admin view, false the user view.
         final VcServerView vcView = bAdminView ? vcServer.getAdminView() : vcServer.getVcUserView();

         final ManagedObjectReference moRef = vcView.getConnectionContext().getSic().
                    getAuthorizationManager();
         return vcView.createStub(AuthorizationManager.class, moRef);
      }

      VcServerView getVcServerView() {
         return vcServer.getVcUserView();
      }
   }
}
