/*
 * Drives VimVmUtils against appliance VMs. It powers vm-1 on and expects a second power-on to fail
 * with InvalidState. It then shuts vm-1 down twice, once with true and a wait of 10 and once with
 * false and 0, checking the power state after each step. A separate test checks that
 * waitForPowerState gives up with TimeoutException.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.VirtualMachine.PowerState;
import com.vmware.vim.binding.vim.fault.InvalidState;

import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

/** VimVmUtils powering an appliance VM on and off. */
public class VimVmUtilsTest extends ApplianceTest {

   /**
    * Reads the power state through the VM's runtime summary; the test calls it after each
    * operation.
    */
   private static PowerState state(VirtualMachine vm) {
      return vm.getSummary().getRuntime().getPowerState();
   }

   @Test
   public void powersOnAndShutsDownSoftAndHard() {
      withVc(USER, vc -> {
         VirtualMachine vm = vm(vc, "vm-1");
         VimVmUtils.powerOn(vc.getClient(), vm);
         assertEquals(PowerState.poweredOn, state(vm));
         assertThrows(InvalidState.class, () -> VimVmUtils.powerOn(vc.getClient(), vm));

         VimVmUtils.shutdownVm(vc.getClient(), "vm-1", true, 10);
         assertEquals(PowerState.poweredOff, state(vm));
         VimVmUtils.powerOn(vc.getClient(), vm);
         VimVmUtils.shutdownVm(vc.getClient(), "vm-1", false, 0);
         assertEquals(PowerState.poweredOff, state(vm));
      });
   }

   @Test
   public void waitForPowerStateTimesOut() {
      withVc(USER, vc -> {
         // Nothing in this test powers vm-2 on, so waiting for poweredOn with a limit of 1 is
         // expected to end in TimeoutException.
         assertThrows(TimeoutException.class, () -> VimVmUtils.waitForPowerState(vm(vc, "vm-2"), PowerState.poweredOn, 1));
      });
   }
}
