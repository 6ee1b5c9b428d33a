/* Stand-in for the VC server this project talks to (no vendor code): its inventory, authorization and tasks. */
package standin.vc;

import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.vApp.PropertyInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import standin.Endpoint;
import standin.sso.Directory;

/**
 * The inventory served at /sdk, from the appliance's settings: datacenter and datastore (their
 * names; dc1 and datastore1 when unset), vms (name[,name...]; a/b/name is a VM in vApp b, which is
 * in vApp a), vappProperties (vm:id[+id...][,...]: the vApp properties of the VMs of that name,
 * which have vApp options only if listed here) and taskMillis (how long a task runs; 100 when unset).
 * The tree: root folder group-d1 > datacenter-1 > folder group-v1 "vm" (VMs and vApps outside
 * vApps) and folder group-s1 "datastore" > datastore-1; vApps are resgroup-v1..., VMs vm-1... in the
 * order given. Tasks run one at a time, in the order they were asked for.
 */
public final class Inventory {
   final AuthorizationManagerImpl authorization;
   private final Endpoint sdk;
   private final long taskMillis;
   private final ScheduledExecutorService runner = new ScheduledThreadPoolExecutor(1, r -> {
      Thread t = new Thread(r, "appliance-tasks");
      t.setDaemon(true);
      return t;
   });
   private final Map<String, Integer> counts = new HashMap<>();

   private Inventory(Endpoint sdk, long taskMillis, Directory directory) {
      this.sdk = sdk;
      this.taskMillis = taskMillis;
      this.authorization = new AuthorizationManagerImpl(sdk, directory);
   }

   /** Registers the inventory and the AuthorizationManager on the /sdk endpoint and names them in its content. */
   public static void create(Endpoint sdk, Properties settings, Directory directory) {
      Inventory inventory = new Inventory(sdk, Long.parseLong(settings.getProperty("taskMillis", "100")), directory);
      ServiceInstanceContent content = ((ServiceInstanceImpl) sdk.lookup(
            new ManagedObjectReference("ServiceInstance", "ServiceInstance"))).getContent();
      content.setAuthorizationManager(
            sdk.register("AuthorizationManager", "AuthorizationManager", inventory.authorization));
      content.setRootFolder(inventory.add("Folder", "group-d", "Datacenters", null, null));
      ManagedObjectReference dc = inventory.add("Datacenter", "datacenter-", settings.getProperty("datacenter", "dc1"),
            content.getRootFolder(), null);
      ManagedObjectReference vmFolder = inventory.add("Folder", "group-v", "vm", dc, null);
      inventory.add("Datastore", "datastore-", settings.getProperty("datastore", "datastore1"),
            inventory.add("Folder", "group-s", "datastore", dc, null), null);

      Map<String, List<String>> properties = new HashMap<>();
      for (String vm : settings.getProperty("vappProperties", "").split(",")) {
         int colon = vm.indexOf(':');
         if (colon > 0) {
            properties.put(vm.substring(0, colon).trim(), List.of(vm.substring(colon + 1).split("\\+")));
         }
      }
      Map<String, ManagedObjectReference> vApps = new HashMap<>();
      for (String path : settings.getProperty("vms", "").split(",")) {
         String[] names = path.trim().split("/");
         ManagedObjectReference vApp = null;
         for (int i = 0; i < names.length - 1; i++) {
            ManagedObjectReference outer = vApp;
            vApp = vApps.computeIfAbsent(String.join("/", List.of(names).subList(0, i + 1)),
                  p -> inventory.add("VirtualApp", "resgroup-v", p.substring(p.lastIndexOf('/') + 1),
                        outer == null ? vmFolder : null, outer));
         }
         String name = names[names.length - 1];
         if (!name.isEmpty()) {
            inventory.addVm(name, vApp == null ? vmFolder : null, vApp, properties.get(name));
         }
      }
   }

   private ManagedObjectReference add(String type, String prefix, String name, ManagedObjectReference parent,
         ManagedObjectReference parentVApp) {
      ManagedObjectReference ref = next(type, prefix);
      sdk.register(type, ref.getValue(), parentVApp == null && !type.equals("VirtualApp")
            ? new EntityImpl(ref, name, parent, null, authorization)
            : new EntityImpl.InVApp(ref, name, parent, parentVApp, authorization));
      System.out.println(type + " " + ref.getValue() + ": " + name);
      return ref;
   }

   private void addVm(String name, ManagedObjectReference parent, ManagedObjectReference parentVApp, List<String> ids) {
      List<PropertyInfo> properties = null;
      if (ids != null) {
         properties = new ArrayList<>();
         for (String id : ids) {
            PropertyInfo property = new PropertyInfo();
            property.setKey(properties.size());
            property.setId(id.trim());
            properties.add(property);
         }
      }
      ManagedObjectReference ref = next("VirtualMachine", "vm-");
      sdk.register(ref.getType(), ref.getValue(), new VmImpl(ref, name, parent, parentVApp, this, properties));
      System.out.println("VirtualMachine " + ref.getValue() + ": " + name);
   }

   private synchronized ManagedObjectReference next(String type, String prefix) {
      return new ManagedObjectReference(type, prefix + counts.merge(prefix, 1, Integer::sum));
   }

   /** A new task, queued to do the work. */
   ManagedObjectReference task(Callable<Object> work) {
      TaskImpl task = new TaskImpl();
      ManagedObjectReference ref = next("Task", "task-");
      sdk.register(ref.getType(), ref.getValue(), task);
      runner.execute(() -> {
         try {
            task.run(work, taskMillis);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
      });
      return ref;
   }

   /** Does the change a task's time from now. */
   void later(Runnable change) {
      runner.schedule(change, taskMillis, TimeUnit.MILLISECONDS);
   }
}
