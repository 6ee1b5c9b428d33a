/*
 * Registers or updates an extension built from parsed extension data, then creates or updates its
 * authorization roles. execute runs registerUpdateExtension before addUpdateRoles. The first looks
 * up the key to choose between register and update, builds the Extension (reconfiguring proxy
 * endpoints as a side effect) and marks the solution's VMs as managed. The second merges the
 * data's roles with those already on the server. The long constructor also sets a root folder, a
 * domain name and a map of role ids, used afterwards to grant two group permissions.
 */
package com.vmware.jvsl.cfg;

import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.VimTaskMonitor;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ProxyService;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.ext.ManagedByInfo;
import com.vmware.vim.binding.vim.ext.SolutionManagerInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Registers an extension, or updates it if it is already registered,
 * and adds or updates its roles.
 */
public class RegisterExtensionCommand implements Command {
	/**
	 * Role names whose ids are collected in rolesToPropagate for setHmsGroupPermissions;
	 * HMS_REMOTE_USER_ROLE also selects the role that enrichOldVcRole extends.
	 */
	private static final String HMS_ADMIN_ROLE = "HmsAdmin";
	private static final String HMS_REMOTE_USER_ROLE = "HmsRemoteUser";
	private final ExtensionXmlParser.ExtensionData extensionData;
	private final ExtensionManager extMgr;
	private final AuthorizationManager authManager;
	private final ResourceLoader localeResourceLoader;
	private final ProxyService proxyService;
	private final String vcAddress;
	private final Client vcClient;

	// for setting the default group permissions
	private String defaultDomainName;
	/**
	 * Remains null when the shorter constructor is used, which makes setHmsGroupPermissions do
	 * nothing.
	 */
	private ManagedObjectReference rootFolder;
	/**
	 * Maps role name to server role id, filled only for the two HMS role names. It is null after
	 * the short constructor, and then addRoles and updateRoles record nothing.
	 */
	private Map<String,Integer> rolesToPropagate;
	
   public RegisterExtensionCommand(ExtensionManager extMgr,
                                   AuthorizationManager authManager,
                                   ExtensionXmlParser.ExtensionData extensionData,
                                   ResourceLoader localeResourceLoader,
                                   ProxyService proxyService,
                                   String vcAddress,
                                   Client vcClient,
                                   ManagedObjectReference rootFolder,
                                   String defaultDomainName) throws ConfigException {
      // Delegates to the short constructor for the shared fields, then sets the three fields used
      // for group permissions.
      this(extMgr,authManager,extensionData,localeResourceLoader,proxyService,vcAddress,vcClient);
      this.defaultDomainName = defaultDomainName;
      this.rootFolder = rootFolder;
      rolesToPropagate = new HashMap<>();
   }

   public RegisterExtensionCommand(ExtensionManager extMgr,
                                   AuthorizationManager authManager,
                                   ExtensionXmlParser.ExtensionData extensionData,
                                   ResourceLoader localeResourceLoader,
                                   ProxyService proxyService,
                                   String vcAddress,
                                   Client vcClient) throws ConfigException {

		this.extMgr = extMgr;
		this.authManager = authManager;

		this.extensionData = extensionData;
		this.localeResourceLoader = localeResourceLoader;
		this.proxyService = proxyService;
		this.vcAddress = vcAddress;
		this.vcClient = vcClient;
	}

	@Override
	public void execute() throws ConfigException {
		try {
	       // Registration comes first, and roles are handled only after it succeeds; a failure in
	       // either step ends the command.
	       registerUpdateExtension();

	       addUpdateRoles();
		} catch (ConfigException e) {
			throw e; // keeps the ResourceLoader's code
		} catch (ExecutionException e) {
			// ExecutionException is unwrapped so the remote fault becomes the cause; both branches
			// use code 10 and the same message.
			throw new ConfigException(10,
					"Internal error.", e.getCause());
		} catch (Exception e) {
			throw new ConfigException(10,
					"Internal error.", e);
		}
	}

	private void registerUpdateExtension() throws Exception {
      Future<Extension> fExt = new BlockingFuture<Extension>();
      extMgr.findExtension(extensionData.getKey(), fExt);
      // The found extension is used only to decide between registering and updating. Both branches
      // rebuild the extension from local data and do not reuse its contents.
      Extension ext = fExt.get();

      if (ext == null) {
         ext = createHmsExtension();

         System.out.print("INFO: Registering extension with key ");
         System.out.print(extensionData.getKey());
         System.out.print(" and server url ");
         // Only the first server entry is shown in this message.
         System.out.println(ext.getServer()[0].getUrl()+" ...");

         Future<Void> f = new BlockingFuture<Void>();
         extMgr.registerExtension(ext, f);
         f.get(); // wait extension to be registered
         // Runs only after the register or update call has completed, so the key written into
         // ManagedBy names an extension that already exists.
         markManagedVms();
         System.out.println("INFO: Registration done.");
      } else { // update extension
         ext = createHmsExtension();
         
         System.out.print("INFO: Updating extension with key ");
         System.out.print(extensionData.getKey());
         System.out.print(" and new server url ");
         System.out.println(ext.getServer()[0].getUrl()+" ...");

         Future<Void> f = new BlockingFuture<Void>();
         extMgr.updateExtension(ext, f);
         f.get(); // wait extension to be updated
         markManagedVms();
         System.out.println("INFO: Update done.");
      }
   }

   /**
    * Marks the solution's VMs as managed by this extension.
    * @throws Exception
    */
	private void markManagedVms() throws Exception {
	   
	   // Without solution data there are no managed VMs to mark.
	   if (extensionData.getSolutionData() == null) {
	      return;
	   }
	   
	   for (ExtensionXmlParser.ManagedVm managedVm : extensionData.getSolutionData().getManagedVms()) {
         // Each VM is handled on its own. Any failure, including a task that ends in error, is
         // printed as a warning and the loop goes on, so a VM never makes registration fail.
         try {
            ManagedObjectReference moRef = new MoRef(VirtualMachine.class, managedVm.getMoId());
            VirtualMachine vm = vcClient.createStub(VirtualMachine.class, moRef);
            
            ConfigSpec spec = new ConfigSpec();
            ManagedByInfo managedBy = new ManagedByInfo();
            managedBy.setExtensionKey(extensionData.getKey());
            managedBy.setType(managedVm.getType());
            
            spec.setManagedBy(managedBy);
            
            Future<ManagedObjectReference> fReconfigureTask = new BlockingFuture<ManagedObjectReference>();
            // reconfigure returns a task reference rather than the outcome, so the task is watched
            // with VimTaskMonitor until it finishes.
            vm.reconfigure(spec, fReconfigureTask);
            
            ManagedObjectReference taskMoRef = fReconfigureTask.get();
            Task reconfigureTask = vcClient.createStub(Task.class, taskMoRef);
            
            VimTaskMonitor monitor = new VimTaskMonitor();
            monitor.addTask(reconfigureTask);
            monitor.waitForCompletion(); // blocking

            // Turns a task that finished in error into an exception so it reaches the warning
            // below.
            if (monitor.getState(reconfigureTask) == TaskInfo.State.error) {
               throw new ExecutionException(monitor.getError(reconfigureTask));
            }
            
         } catch (Exception e) {
            System.err.println("WARNING: Unable to mark managed vm: " + managedVm.getMoId() + " due to: " + e.getMessage());
         }
      }
	}

	/**
	 * Turn local data into an to be registered HMS extension
	 */
	private Extension createHmsExtension()
			throws ParserConfigurationException, SAXException, IOException,
			Exception {
      Extension ext = new Extension();
      ext.setKey(extensionData.getKey());
      ext.setCompany(extensionData.getCompany());
      ext.setDescription(extensionData.getDescription());
      // The type is always "SOAP" and the heartbeat is set to the local current time, whatever the
      // extension data contains.
      ext.setType("SOAP");
      ext.setVersion(extensionData.getVersion());
      ext.setLastHeartbeatTime(Calendar.getInstance());
      ext.setClient(extensionData.getClientInfo());
      ext.setServer(extensionData.getServerInfo());

      ext.setEventList(extensionData.getEventInfo());
      ext.setFaultList(extensionData.getFaultInfo());
      ext.setTaskList(extensionData.getTaskInfo());
      ext.setPrivilegeList(extensionData.getPrivilegeInfo());

		//
		// Updates the VC proxy settings
		//
      if (proxyService != null) {
			// Before registration, each server URL has its proxy endpoint removed and re-added.
			// The registered server URLs stay those from extensionData. The whole loop is skipped
			// when no ProxyService was supplied.
			for (Extension.ServerInfo info : extensionData.getServerInfo()) {
            ProxyConfigurator.addProxy(proxyService,vcAddress,info.url);
			}
		}

		//
		// Add resources to the extension registration.
		//
      List<Extension.ResourceInfo> allResources = new ArrayList<>();
      // A null loader or a null result leaves the resource list empty rather than null.
      if (localeResourceLoader != null) {
         Extension.ResourceInfo[] localeResources = localeResourceLoader.loadResources();
			if (localeResources != null)
            allResources.addAll(Arrays.asList(localeResources));
		}
      ext.setResourceList(allResources.toArray(new Extension.ResourceInfo[0]));

		ExtensionXmlParser.SolutionData solutionData = extensionData.getSolutionData();
		// Only with solution data is the extension shown in the solution manager and given managed
		// entity, health and tab information.
		if (solutionData != null) {
			ext.setShownInSolutionManager(true);

         // Managed (Protected) Vms
         ext.setManagedEntityInfo(solutionData.getManagedEntityInfo());

         // Global Health Indicator in vCenterUI
         ext.setHealthInfo(solutionData.getHealthInfo());
         // solution manager tab
         ext.setSolutionManagerInfo(new SolutionManagerInfo(solutionData.getTabInfo(), solutionData.getIconUrl()));
      }
		return ext;
	}

	/**
	 * Return vCenter version
	 */
	private String getVcVersion() {
      // Reads the version from the service instance content; addUpdateRoles tests it for the 6.0
      // and 6.5 prefixes.
      ServiceInstance si = vcClient.createStub(ServiceInstance.class, "ServiceInstance");
      return si.getContent().getAbout().getVersion();
	}

	/**
	 * Appends the Datastore.Config privilege to the HmsRemoteUser role.
	 * Called for vCenter 6.0/6.5.
	 */
	private void enrichOldVcRole(AuthorizationManager.Role role, String vcVersion) {
      if (role.getName().equals(HMS_REMOTE_USER_ROLE)) {
			System.out.println("INFO: add 'Datastore.Config' privilige to " + HMS_REMOTE_USER_ROLE + " role (vcVersion=" + vcVersion + ")");
			String[] priviliges = role.getPrivilege();
			// Copies the array one element longer and puts the new privilege last. The role is
			// changed in place, so the instance already stored in rolesToAddMap carries the
			// change.
			int len = priviliges.length;
			priviliges = Arrays.copyOf(priviliges, len + 1);
			priviliges[len] = "Datastore.Config";
			role.setPrivilege(priviliges);
		}
	}
	
   public void addUpdateRoles() throws Exception {
		String vcVersion = getVcVersion();
		// Prefix test: a version such as "6.5.0" counts as old, "6.7.0" does not.
		boolean oldVc = vcVersion.startsWith("6.0") || vcVersion.startsWith("6.5");

		// find non existing roles map names => Roles
      Map<String, AuthorizationManager.Role> rolesToAddMap = new HashMap<>();
		AuthorizationManager.Role[] extensionRoles = extensionData.getRoleInfo();
		// Keyed by name, so a later role with the same name replaces an earlier one in the map.
		for (AuthorizationManager.Role role : extensionRoles) {
			rolesToAddMap.put(role.getName(), role);
			if (oldVc) {
				enrichOldVcRole(role, vcVersion);
			}
         System.out.println("INFO: Found role to add: " + role.getName());
		}
		Future<AuthorizationManager.Role[]> fRoles = new BlockingFuture<AuthorizationManager.Role[]>();
		authManager.getRoleList(fRoles);
		AuthorizationManager.Role[] roles = fRoles.get();

      // find conflicts, which roles already exist, and should be updated
      Collection<AuthorizationManager.Role[]> rolesToUpdate = new ArrayList<>();

		if (roles != null) {
			// A server role whose name matches a data role becomes an update pair (existing role,
			// new spec) and leaves the add map. Example: if the data has HmsAdmin and X and the
			// server already has HmsAdmin, then HmsAdmin is updated and only X is added.
			for (AuthorizationManager.Role role : roles) {
				String roleName = role.getName();
				AuthorizationManager.Role newRole = rolesToAddMap.get(roleName);
				if (newRole != null) {
					System.out
							.println("INFO: Role exists, will be updated: " + roleName);
               rolesToUpdate.add(new AuthorizationManager.Role[]{role /* oldRole */, newRole});
					rolesToAddMap.remove(roleName);
				}
			}
		}

      // add roles without name conflict
      Collection<AuthorizationManager.Role> rolesToAdd = rolesToAddMap.values();
		// Adds come before updates, and both before permissions, because setHmsGroupPermissions
		// needs the ids that both steps record.
		addRoles(rolesToAdd);

      // update already existing roles with same name
      updateRoles(rolesToUpdate);

      // set default HmsGroup permissions
      setHmsGroupPermissions();
   }

	private void addRoles(Collection<AuthorizationManager.Role> roles) throws Exception {
      for (AuthorizationManager.Role role : roles) {
         System.out.println("INFO: Adding role...: " + role.getName());
			Future<Integer> fRoleId = new BlockingFuture<Integer>();
			// The new role's id is delivered through this future. For the two HMS role names it is
			// awaited and recorded in rolesToPropagate; for every role the call is awaited before
			// the next one.
			authManager.addRole(role.getName(), role.getPrivilege(), fRoleId);
			if (rolesToPropagate != null) {
				if (role.getName().equals(HMS_ADMIN_ROLE) ||
					 role.getName().equals(HMS_REMOTE_USER_ROLE)) {
					rolesToPropagate.put(role.getName(),fRoleId.get());
				}
			}
			fRoleId.get();
		}
	}

   private void updateRoles(Collection<AuthorizationManager.Role[]> roles) throws Exception {
      for (AuthorizationManager.Role[] roleTuple : roles) {
         AuthorizationManager.Role roleToUpdate = roleTuple[0];
         AuthorizationManager.Role newRoleSpec = roleTuple[1];

         System.out.println("INFO: Updating role...: " + roleToUpdate.getName());
         Future<Void> fUpdateRole = new BlockingFuture<Void>();
         // Keeps the server's role id and replaces name and privileges with the data's. The id
         // recorded for propagation is that existing id, since updateRole delivers none.
         authManager.updateRole(roleToUpdate.getRoleId(), newRoleSpec.getName(),
            newRoleSpec.getPrivilege(), fUpdateRole);
			if (rolesToPropagate != null) {
           if (newRoleSpec.getName().equals(HMS_ADMIN_ROLE) || newRoleSpec.getName().equals(HMS_REMOTE_USER_ROLE)) {
              rolesToPropagate.put(newRoleSpec.getName(),roleToUpdate.getRoleId());
           }
			}
         fUpdateRole.get();
      }
   }

   /**
    * Function to set the default group permission for HmsAdministrators and HmsRemoteUsers.
    */
   private void setHmsGroupPermissions() {
		// Acts only when the long constructor was used. It grants <domain>\HmsAdministrators and
		// <domain>\HmsRemoteUsers the recorded role ids on the root folder, with both boolean
		// flags true. Any failure is rethrown unchecked, and execute then wraps it in a
		// ConfigException.
		if (this.rolesToPropagate != null && this.rootFolder != null && this.defaultDomainName != null) {
			try {
				AuthorizationManager.Permission adminsPermission = new AuthorizationManager.Permission(this.rootFolder,
					this.defaultDomainName + "\\HmsAdministrators",
					true, this.rolesToPropagate.get(HMS_ADMIN_ROLE).intValue(), true);
				AuthorizationManager.Permission remoteUsersPermission = new AuthorizationManager.Permission(this.rootFolder,
					this.defaultDomainName + "\\HmsRemoteUsers",
					true, this.rolesToPropagate.get(HMS_REMOTE_USER_ROLE).intValue(), true);
				AuthorizationManager.Permission[] permissions = { adminsPermission, remoteUsersPermission };

				this.authManager.setEntityPermissions(this.rootFolder, permissions);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
}
