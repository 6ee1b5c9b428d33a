/* Stand-in for the VC server this project talks to (no vendor code): what the appliance serves at /sdk. */
package standin.vc;

import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Map;
import java.util.Properties;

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
      ManagedObjectReference pc = new ManagedObjectReference("PropertyCollector", "propertyCollector");
      content.setPropertyCollector(sdk.register(pc.getType(), pc.getValue(), new PropertyCollectorImpl(sdk, pc, null)));
      sdk.register("ServiceInstance", "ServiceInstance", new ServiceInstanceImpl(content));
      return sdk;
   }

   /**
    * What the /sdk takes from the settings beyond the inventory: version (the About version; 8.0.2
    * when unset) and proxyHttpPort (the ProxyService's HTTP port; 80 when unset), naming the
    * ProxyService in the internal content.
    */
   public static void configure(Endpoint sdk, Properties settings) {
      ServiceInstanceImpl si = (ServiceInstanceImpl) sdk.lookup(new ManagedObjectReference("ServiceInstance", "ServiceInstance"));
      AboutInfo about = new AboutInfo();
      about.setVersion(settings.getProperty("version", "8.0.2"));
      si.getContent().setAbout(about);
      si.retrieveInternalContent().setProxyService(sdk.register("ProxyService", "ProxyService",
            new ProxyServiceImpl(Integer.parseInt(settings.getProperty("proxyHttpPort", "80")))));
   }
}
