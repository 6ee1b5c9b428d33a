/* Stand-in for the VC server this project talks to (no vendor code): a virtual machine of its inventory. */
package standin.vc;

import com.vmware.vim.binding.vim.VirtualMachine.PowerState;
import com.vmware.vim.binding.vim.ext.ManagedByInfo;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.option.ArrayUpdateSpec;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vApp.PropertyInfo;
import com.vmware.vim.binding.vim.vApp.PropertySpec;
import com.vmware.vim.binding.vim.vApp.VmConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.Summary;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A VM, powered off at first. Its extra config options and vApp properties change by reconfigure
 * (an option with an empty value is removed); the power operations and reconfigure run as tasks,
 * which fail with InvalidState when the VM is not in the state they start from, and with
 * InvalidArgument for a spec naming an option without a key or a vApp property it does not have.
 * A guest shutdown powers the VM off a task's time after it is asked for.
 */
public class VmImpl extends EntityImpl.InVApp {
   private final Inventory inventory;
   private final Map<String, Object> extraConfig = new LinkedHashMap<>();
   /** Null for a VM without vApp options. */
   private final List<PropertyInfo> properties;
   private ManagedByInfo managedBy;
   private PowerState powerState = PowerState.poweredOff;

   VmImpl(ManagedObjectReference ref, String name, ManagedObjectReference parent, ManagedObjectReference parentVApp,
         Inventory inventory, List<PropertyInfo> properties) {
      super(ref, name, parent, parentVApp, inventory.authorization);
      this.inventory = inventory;
      this.properties = properties;
   }

   public synchronized ConfigInfo getConfig() {
      ConfigInfo config = new ConfigInfo();
      config.setExtraConfig(extraConfig.entrySet().stream().map(e -> option(e.getKey(), e.getValue()))
            .toArray(OptionValue[]::new));
      if (properties != null) {
         config.setVAppConfig(new VmConfigInfo());
         // an empty array goes over the wire as no array at all
         config.getVAppConfig().setProperty(properties.isEmpty() ? null : properties.toArray(new PropertyInfo[0]));
      }
      return config;
   }

   public synchronized Summary getSummary() {
      Summary summary = new Summary();
      summary.setRuntime(new RuntimeInfo());
      summary.getRuntime().setPowerState(powerState);
      return summary;
   }

   /** Who manages the VM, as the last reconfigure naming one set it; null at first. */
   public synchronized ManagedByInfo getManagedBy() {
      return managedBy;
   }

   public ManagedObjectReference reconfigure(ConfigSpec spec) {
      return inventory.task(() -> {
         apply(spec);
         return null;
      });
   }

   public ManagedObjectReference powerOn(ManagedObjectReference host) {
      return inventory.task(() -> {
         power(PowerState.poweredOff, PowerState.poweredOn);
         return null;
      });
   }

   public ManagedObjectReference powerOff() {
      return inventory.task(() -> {
         power(PowerState.poweredOn, PowerState.poweredOff);
         return null;
      });
   }

   public synchronized void shutdownGuest() {
      if (powerState != PowerState.poweredOn) {
         throw invalidState();
      }
      inventory.later(() -> {
         synchronized (this) {
            powerState = PowerState.poweredOff;
         }
      });
   }

   private synchronized void power(PowerState from, PowerState to) {
      if (powerState != from) {
         throw invalidState();
      }
      powerState = to;
   }

   private InvalidState invalidState() {
      InvalidState fault = new InvalidState();
      fault.setMessage(getName() + " is " + powerState);
      return fault;
   }

   /** All of the spec or none of it. */
   private synchronized void apply(ConfigSpec spec) {
      OptionValue[] options = spec.getExtraConfig() == null ? new OptionValue[0] : spec.getExtraConfig();
      PropertySpec[] removals = spec.getVAppConfig() == null || spec.getVAppConfig().getProperty() == null
            ? new PropertySpec[0] : spec.getVAppConfig().getProperty();
      for (OptionValue o : options) {
         if (o.getKey() == null || o.getKey().isEmpty()) {
            throw new InvalidArgument("extraConfig");
         }
      }
      for (PropertySpec p : removals) {
         if (p.getOperation() != ArrayUpdateSpec.Operation.remove || properties == null
               || properties.stream().noneMatch(i -> p.getRemoveKey() != null && p.getRemoveKey().equals(i.getKey()))) {
            throw new InvalidArgument("vAppConfig.property");
         }
      }
      for (OptionValue o : options) {
         if (o.getValue() == null || "".equals(o.getValue())) {
            extraConfig.remove(o.getKey());
         } else {
            extraConfig.put(o.getKey(), o.getValue());
         }
      }
      for (PropertySpec p : removals) {
         properties.removeIf(i -> p.getRemoveKey().equals(i.getKey()));
      }
      if (spec.getManagedBy() != null) {
         managedBy = spec.getManagedBy();
      }
   }

   private static OptionValue option(String key, Object value) {
      OptionValue option = new OptionValue();
      option.setKey(key);
      option.setValue(value);
      return option;
   }
}
