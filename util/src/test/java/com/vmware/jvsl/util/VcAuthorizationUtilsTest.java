/*
 * Drives VcAuthorizationUtils against the appliance's AuthorizationManager: methods disabled per
 * entity and per source, and VM privileges checked for a session other than the caller's. Results
 * are read back from the server, so each assertion shows the state the calls left behind.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** VcAuthorizationUtils on the appliance's AuthorizationManager. */
public class VcAuthorizationUtilsTest extends ApplianceTest {

   /**
    * Renders each disabled method as its name followed by its source ids, as in powerOn[:src1,
    * :src2], in the order the server lists them.
    */
   private static Object[] disabled(AuthorizationManager am, ManagedObjectReference vm) {
      return Arrays.stream(am.queryDisabledMethods(vm))
            .map(m -> m.getMethod().getName() + Arrays.stream(m.getSources()).map(s -> ":" + s.getSourceId()).toList())
            .toArray();
   }

   @Test
   public void disablesAndEnablesMethodsBySource() {
      withVc(USER, vc -> {
         AuthorizationManager am = vc.getClient().createStub(AuthorizationManager.class,
               vc.getContent().getAuthorizationManager());
         VcAuthorizationUtils utils = new VcAuthorizationUtils(am);
         ManagedObjectReference vm = new MoRef(VirtualMachine.class, "vm-2");
         utils.disableEntityMethods(vm, new String[] { "powerOn", "powerOff" }, "src1", "busy");
         // Disabling powerOn for src1 again adds no duplicate source, while src2 adds a second
         // one.
         utils.disableEntityMethods(vm, new String[] { "powerOn" }, "src1", "busy");
         utils.disableEntityMethods(vm, new String[] { "powerOn" }, "src2", "busy");
         assertArrayEquals(new Object[] { "powerOn[:src1, :src2]", "powerOff[:src1]" }, disabled(am, vm));

         // enableEntityMethods gives back what src1 had disabled; powerOn stays disabled because
         // src2 still holds it.
         assertEquals(List.of("powerOn", "powerOff"), utils.enableEntityMethods(vm, "src1"));
         assertArrayEquals(new Object[] { "powerOn[:src2]" }, disabled(am, vm));
         utils.enableMethod(vm, "powerOn", "src2");
         // With no source left, the query gives an empty array rather than null.
         assertArrayEquals(new DisabledMethodInfo[0], am.queryDisabledMethods(vm));

         // An unknown VM gives an empty list instead of a fault.
         assertEquals(List.of(), utils.enableEntityMethods(new MoRef(VirtualMachine.class, "vm-99"), "src1"));
      });
   }

   @Test
   public void checksVmPrivilegesOfASession() {
      withVc(USER, vc -> {
         AuthorizationManager am = vc.getClient().createStub(AuthorizationManager.class,
               vc.getContent().getAuthorizationManager());
         // addRole is called in its asynchronous form, and role.get() blocks until the new role id
         // arrives.
         BlockingFuture<Integer> role = new BlockingFuture<>();
         am.addRole("Replicator", new String[] { "VirtualMachine.Hbr.ConfigureReplication" }, role);
         // The grant is on the root folder, so the checks on vm-4, two vApps down, rely on it
         // applying beneath the root.
         am.setEntityPermissions(vc.getContent().getRootFolder(), new AuthorizationManager.Permission[] {
               new AuthorizationManager.Permission(null, OPERATOR, false, role.get(), true) });
         VcAuthorizationUtils utils = new VcAuthorizationUtils(am);
         ManagedObjectReference vm = new MoRef(VirtualMachine.class, "vm-4");
         // The operator logs in as a second session while the tester's stays open, and its session
         // key is checked through the tester's manager.
         withVc(OPERATOR, operator -> {
            String session = operator.getSession().getKey();
            assertTrue(utils.hasVmConfigureReplicationPrivilege(vm, session));
            utils.verifyVmConfigureReplicationPrivilege(vm, session);
            // The role holds only ConfigureReplication, so unregister is missing: the has method
            // answers false where the verify method throws NoPermission.
            assertFalse(utils.hasVmUnregisterPrivilege(vm, session));
            assertThrows(NoPermission.class, () -> utils.verifyVmUnregisterPrivilege(vm, session));
         });
         // The tester was granted nothing, so its own session lacks the privilege.
         assertFalse(utils.hasVmConfigureReplicationPrivilege(vm, vc.getSession().getKey()));
         assertThrows(NoPermission.class, () -> utils.verifyVmConfigureReplicationPrivilege(vm, vc.getSession().getKey()));
      });
   }
}
