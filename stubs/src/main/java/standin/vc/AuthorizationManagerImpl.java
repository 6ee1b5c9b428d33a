/* Stand-in for the VC server this project talks to (no vendor code): its roles, permissions and disabled methods. */
package standin.vc;

import com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodInfo;
import com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodRequest;
import com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodSource;
import com.vmware.vim.binding.vim.AuthorizationManager.Permission;
import com.vmware.vim.binding.vim.AuthorizationManager.Role;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.MethodAlreadyDisabledFault;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.fault.UserNotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodName;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import standin.Endpoint;
import standin.sso.Directory;

/**
 * Roles (the system role Admin, id -1, holds every privilege; added roles the ones they list) and
 * the permissions granting them to users on entities. A user holds the roles of the permissions
 * for them on the nearest entity, going up from the one asked about, that has any: on that entity
 * itself all of them count, above it only those that propagate. Group permissions are kept but
 * match no one (the appliance knows no groups). A role that a permission grants is in use: removing
 * it fails if asked to fail then, else removes those permissions with it.
 */
public class AuthorizationManagerImpl {
   static final int ADMIN_ROLE_ID = -1;
   private static final String[] SYSTEM_PRIVILEGES = { "System.Anonymous", "System.View", "System.Read" };
   private final Endpoint endpoint;
   private final Directory directory;
   private final Map<Integer, Role> roles = new LinkedHashMap<>();
   private int lastRoleId;
   /** By entity, by principal. */
   private final Map<ManagedObjectReference, Map<String, Permission>> permissions = new HashMap<>();
   /** By entity, by method name: the sources that disabled it. */
   private final Map<ManagedObjectReference, Map<String, Set<String>>> disabled = new HashMap<>();

   AuthorizationManagerImpl(Endpoint endpoint, Directory directory) {
      this.endpoint = endpoint;
      this.directory = directory;
      roles.put(ADMIN_ROLE_ID, role(ADMIN_ROLE_ID, "Admin", true, new String[0]));
   }

   public synchronized Role[] getRoleList() {
      Set<String> all = new TreeSet<>(List.of(SYSTEM_PRIVILEGES));
      roles.values().forEach(r -> all.addAll(List.of(r.getPrivilege())));
      roles.get(ADMIN_ROLE_ID).setPrivilege(all.toArray(new String[0]));
      return roles.values().toArray(new Role[0]);
   }

   public synchronized int addRole(String name, String[] privIds) {
      if (name == null || name.isEmpty()) {
         throw new InvalidArgument("name");
      }
      if (roles.values().stream().anyMatch(r -> r.getName().equals(name))) {
         throw new AlreadyExists();
      }
      roles.put(++lastRoleId, role(lastRoleId, name, false, privIds == null ? new String[0] : privIds.clone()));
      return lastRoleId;
   }

   /** A null name or privilege list keeps the role's own. */
   public synchronized void updateRole(int roleId, String newName, String[] privIds) {
      Role role = changeable(roleId);
      if (newName != null && roles.values().stream().anyMatch(r -> r != role && r.getName().equals(newName))) {
         throw new AlreadyExists();
      }
      role.setName(newName == null ? role.getName() : newName);
      role.setPrivilege(privIds == null ? role.getPrivilege() : privIds.clone());
   }

   public synchronized void removeRole(int roleId, boolean failIfUsed) {
      changeable(roleId);
      boolean used = permissions.values().stream().anyMatch(m -> m.values().stream().anyMatch(p -> p.getRoleId() == roleId));
      if (used && failIfUsed) {
         InvalidState fault = new InvalidState();
         fault.setMessage("Role " + roles.get(roleId).getName() + " is used by permissions");
         throw fault;
      }
      permissions.values().forEach(m -> m.values().removeIf(p -> p.getRoleId() == roleId));
      roles.remove(roleId);
   }

   private Role changeable(int roleId) {
      Role role = roles.get(roleId);
      if (role == null) {
         throw new NotFound();
      }
      if (role.isSystem()) {
         throw new InvalidArgument("roleId");
      }
      return role;
   }

   /** Sets the permission of each principal given on the entity, in place of any it had there. */
   public synchronized void setEntityPermissions(ManagedObjectReference entity, Permission[] given) {
      entity(entity);
      for (Permission p : given) {
         if (p.getPrincipal() == null || !roles.containsKey(p.getRoleId())) {
            throw new NotFound();
         }
         if (!p.isGroup() && directory.find(p.getPrincipal()) == null) {
            UserNotFound fault = new UserNotFound();
            fault.setMessage(p.getPrincipal());
            throw fault;
         }
      }
      for (Permission p : given) {
         Permission kept = new Permission(entity, p.getPrincipal(), p.isGroup(), p.getRoleId(), p.isPropagate());
         permissions.computeIfAbsent(entity, e -> new HashMap<>()).put(p.getPrincipal(), kept);
      }
   }

   /** The permissions set on the entity itself. */
   public synchronized Permission[] getPermissions(ManagedObjectReference entity) {
      return permissions.getOrDefault(entity, Map.of()).values().toArray(new Permission[0]);
   }

   /** All false for a session that is not live. */
   public synchronized boolean[] hasPrivilegeOnEntity(ManagedObjectReference entity, String sessionId, String[] privIds) {
      entity(entity);
      UserSession session = endpoint.session(sessionId);
      Set<Integer> held = session == null ? Set.of() : effectiveRoles(entity, session.getUserName());
      boolean[] answers = new boolean[privIds.length];
      for (int i = 0; i < privIds.length; i++) {
         for (int roleId : held) {
            answers[i] |= roleId == ADMIN_ROLE_ID || List.of(roles.get(roleId).getPrivilege()).contains(privIds[i]);
         }
      }
      return answers;
   }

   synchronized Set<Integer> effectiveRoles(ManagedObjectReference entity, String user) {
      for (ManagedObjectReference at = entity; at != null; at = entity(at).up()) {
         Set<Integer> found = new LinkedHashSet<>();
         for (Permission p : permissions.getOrDefault(at, Map.of()).values()) {
            if (!p.isGroup() && p.getPrincipal().equals(user) && (p.isPropagate() || at.equals(entity))
                  && roles.containsKey(p.getRoleId())) {
               found.add(p.getRoleId());
            }
         }
         if (!found.isEmpty()) {
            return found;
         }
      }
      return Set.of();
   }

   /** Fails as a whole, with nothing disabled, if a source would disable a method twice. */
   public synchronized void disableMethods(ManagedObjectReference[] entities, DisabledMethodRequest[] methods,
         String sourceId, boolean scope) {
      for (ManagedObjectReference e : entities) {
         entity(e);
         for (DisabledMethodRequest m : methods) {
            if (disabled.getOrDefault(e, Map.of()).getOrDefault(m.method.getName(), Set.of()).contains(sourceId)) {
               MethodAlreadyDisabledFault fault = new MethodAlreadyDisabledFault();
               fault.setMessage(m.method.getName() + " of " + e.getValue() + " is already disabled by " + sourceId);
               throw fault;
            }
         }
      }
      for (ManagedObjectReference e : entities) {
         for (DisabledMethodRequest m : methods) {
            disabled.computeIfAbsent(e, x -> new LinkedHashMap<>())
                  .computeIfAbsent(m.method.getName(), x -> new LinkedHashSet<>()).add(sourceId);
         }
      }
   }

   public synchronized void enableMethods(ManagedObjectReference[] entities, MethodName[] methods, String sourceId) {
      for (ManagedObjectReference e : entities) {
         entity(e);
         Map<String, Set<String>> of = disabled.getOrDefault(e, new HashMap<>());
         for (MethodName m : methods) {
            Set<String> sources = of.get(m.getName());
            if (sources != null && sources.remove(sourceId) && sources.isEmpty()) {
               of.remove(m.getName());
            }
         }
      }
   }

   public synchronized DisabledMethodInfo[] queryDisabledMethods(ManagedObjectReference entity) {
      entity(entity);
      List<DisabledMethodInfo> infos = new ArrayList<>();
      for (Map.Entry<String, Set<String>> m : disabled.getOrDefault(entity, Map.of()).entrySet()) {
         DisabledMethodInfo info = new DisabledMethodInfo();
         info.setMethod(new MethodName());
         info.getMethod().setName(m.getKey());
         info.setSources(m.getValue().stream().map(id -> {
            DisabledMethodSource source = new DisabledMethodSource();
            source.setSourceId(id);
            return source;
         }).toArray(DisabledMethodSource[]::new));
         infos.add(info);
      }
      return infos.toArray(new DisabledMethodInfo[0]);
   }

   private EntityImpl entity(ManagedObjectReference ref) {
      Object found = ref == null ? null : endpoint.lookup(ref);
      if (!(found instanceof EntityImpl)) {
         ManagedObjectNotFound fault = new ManagedObjectNotFound();
         fault.setObj(ref);
         fault.setMessage("No entity " + ref);
         throw fault;
      }
      return (EntityImpl) found;
   }

   private static Role role(int id, String name, boolean system, String[] privileges) {
      Role role = new Role();
      role.setRoleId(id);
      role.setName(name);
      role.setSystem(system);
      role.setPrivilege(privileges);
      return role;
   }
}
