/*
 * Checks, without the appliance, how CommonDiskUtils maps a disk backing to a VirtualDiskType and
 * how VirtualDiskPlacement splits a disk device key into a controller key and a unit number; each
 * assertion is one worked case.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vim.binding.vim.VirtualDiskManager.VirtualDiskType;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import org.junit.jupiter.api.Test;

public class CommonDiskUtilsTest {

   @Test
   public void givesTheDiskTypeOfEachBacking() {
      VirtualDisk.FlatVer2BackingInfo flat = new VirtualDisk.FlatVer2BackingInfo();
      assertEquals(VirtualDiskType.preallocated, CommonDiskUtils.getDiskType(flat));
      // Eager scrubbing alone turns the flat default, preallocated, into eagerZeroedThick.
      flat.setEagerlyScrub(true);
      assertEquals(VirtualDiskType.eagerZeroedThick, CommonDiskUtils.getDiskType(flat));
      // eagerlyScrub is still set here, so thin provisioning wins over it.
      flat.setThinProvisioned(true);
      assertEquals(VirtualDiskType.thin, CommonDiskUtils.getDiskType(flat));
      assertEquals(VirtualDiskType.thin, CommonDiskUtils.getDiskType(new VirtualDisk.SparseVer2BackingInfo()));
      assertEquals(VirtualDiskType.seSparse, CommonDiskUtils.getDiskType(new VirtualDisk.SeSparseBackingInfo()));
      // A raw mapping without a compatibility mode counts as preallocated and only physicalMode
      // makes it rdmp; a null backing also falls back to preallocated.
      VirtualDisk.RawDiskMappingVer1BackingInfo rdm = new VirtualDisk.RawDiskMappingVer1BackingInfo();
      assertEquals(VirtualDiskType.preallocated, CommonDiskUtils.getDiskType(rdm));
      rdm.setCompatibilityMode("physicalMode");
      assertEquals(VirtualDiskType.rdmp, CommonDiskUtils.getDiskType(rdm));
      assertEquals(VirtualDiskType.preallocated, CommonDiskUtils.getDiskType(null));
   }

   @Test
   public void placesDiskKeysOnControllers() {
      // Key 2033 lands on controller 1002 at unit 1, and SCSI_DEVICE rebuilds 2033 from controller
      // index 2 and unit 1, so both directions agree.
      VirtualDiskPlacement scsi = new VirtualDiskPlacement(2033);
      assertEquals(1002, scsi.getControllerKey());
      assertEquals(1, scsi.getUnitNumber());
      assertEquals(2033, VirtualDiskPlacement.DeviceTraits.SCSI_DEVICE.getDiskDeviceKey(2, 1));
      VirtualDiskPlacement sata = new VirtualDiskPlacement(16031);
      assertEquals(15001, sata.getControllerKey());
      assertEquals(1, sata.getUnitNumber());
      // Key 2064 is outside what a placement accepts and fails with InvalidArgument.
      assertThrows(InvalidArgument.class, () -> new VirtualDiskPlacement(2064));
   }
}
