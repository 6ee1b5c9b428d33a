/*
 * Removes OVF properties from appliance VMs through OvfPropertyCleaner, which gives the finished
 * task's info when it reconfigures and null when there is nothing to remove.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vApp.PropertyInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class OvfPropertyCleanerTest extends ApplianceTest {

   @Test
   public void removesEveryPropertyWithTheId() {
      withVc(USER, vc -> {
         ManagedObjectReference web = new MoRef(VirtualMachine.class, "vm-1");
         // web carries ip twice, so one call must drop both copies, leaving only dns.
         TaskInfo removed = OvfPropertyCleaner.removeProperty("ip", web, vc.getClient());
         assertEquals(TaskInfo.State.success, removed.getState());
         PropertyInfo[] left = vm(vc, "vm-1").getConfig().getVAppConfig().getProperty();
         assertArrayEquals(new Object[] { "dns" }, Arrays.stream(left).map(PropertyInfo::getId).toArray());
         assertNull(OvfPropertyCleaner.removeProperty("ip", web, vc.getClient()));
         // Once dns is gone too, the VM has no properties left, and a further removal still gives
         // null.
         OvfPropertyCleaner.removeProperty("dns", web, vc.getClient());
         assertNull(OvfPropertyCleaner.removeProperty("dns", web, vc.getClient()));
      });
   }

   @Test
   public void removesNothingFromAVmWithoutVAppOptions() {
      // db has no vApp options at all, which also gives null.
      withVc(USER, vc -> assertNull(OvfPropertyCleaner.removeProperty("ip", new MoRef(VirtualMachine.class, "vm-2"), vc.getClient())));
   }
}
