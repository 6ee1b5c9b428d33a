/*
 * Runs ManagedEntityHelper's parent lookups against the appliance inventory, mostly from vm-4, the
 * batch VM in vApp inner within vApp app1, so those walks cross nested vApps; a datastore and the
 * vApp-free web VM cover the other paths.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

import org.junit.jupiter.api.Test;

/** ManagedEntityHelper walking the appliance's inventory, through nested vApps too. */
public class ManagedEntityHelperTest extends ApplianceTest {

   private static String name(Client client, ManagedObjectReference ref) {
      return client.createStub(ManagedEntity.class, ref).getName();
   }

   @Test
   public void findsTheNearestParentOfAType() {
      withVc(USER, vc -> {
         Client client = vc.getClient();
         ManagedObjectReference batch = new MoRef(VirtualMachine.class, "vm-4");
         assertEquals("dc1", name(client, ManagedEntityHelper.getDatacenter(client, batch)));
         // The nearest folder of batch is the datacenter's vm folder, reached past both vApps.
         assertEquals("vm", name(client, ManagedEntityHelper.getFolder(client, batch)));
         // Type lookups stop at the nearest match: inner from batch, then app1 when starting from
         // inner.
         ManagedObjectReference inner = ManagedEntityHelper.getParentOfType(client, batch, "VirtualApp");
         assertEquals("inner", name(client, inner));
         assertEquals("app1", name(client, ManagedEntityHelper.getParentOfType(client, inner, "VirtualApp")));
         assertEquals("dc1", name(client, ManagedEntityHelper.getDatacenter(client, new MoRef(Datastore.class, "datastore-1"))));
         // web sits in no vApp, so the walk finds no VirtualApp and gives null.
         assertNull(ManagedEntityHelper.getParentOfType(client, new MoRef(VirtualMachine.class, "vm-1"),
               MoRef.getVmodlTypeName(VirtualApp.class)));
      });
   }
}
