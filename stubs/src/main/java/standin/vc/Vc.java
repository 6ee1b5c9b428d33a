/* Stand-in for the VC server this project talks to (no vendor code): what the appliance serves at /sdk. */
package standin.vc;

import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Map;

import standin.Endpoint;
import standin.sts.Sts;

/** Builds the /sdk endpoint; a further managed object is one more register call here. */
public final class Vc {
   private Vc() {
   }

   /**
    * @param accounts the passwords of the users that may log in, by user name
    * @param sts the token service whose tokens log in
    */
   public static Endpoint create(Map<String, String> accounts, Sts sts) {
      Endpoint sdk = new Endpoint();
      ExtensionManagerImpl extensions = new ExtensionManagerImpl();
      ServiceInstanceContent content = new ServiceInstanceContent();
      content.setExtensionManager(sdk.register("ExtensionManager", "ExtensionManager", extensions));
      content.setSessionManager(sdk.register("SessionManager", "SessionManager",
            new SessionManagerImpl(sdk, accounts, extensions, sts)));
      // The root folder has no members yet; permissions can be set on it.
      content.setRootFolder(sdk.register("Folder", "group-d1", new Object()));
      content.setAuthorizationManager(sdk.register("AuthorizationManager", "AuthorizationManager",
            new AuthorizationManagerImpl(sdk, sts.getDirectory())));
      ManagedObjectReference pc = new ManagedObjectReference("PropertyCollector", "propertyCollector");
      content.setPropertyCollector(sdk.register(pc.getType(), pc.getValue(), new PropertyCollectorImpl(sdk, pc, null)));
      sdk.register("ServiceInstance", "ServiceInstance", new ServiceInstanceImpl(content));
      return sdk;
   }
}
