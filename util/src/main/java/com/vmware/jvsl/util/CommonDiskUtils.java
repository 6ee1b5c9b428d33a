/*
 * Maps a disk's backing info to a virtual disk type by testing its runtime class against the known
 * backing classes in a fixed order. The result starts as preallocated and is replaced only for
 * sparse, flat version 2, space-efficient sparse and raw disk mapping backings. Any other backing
 * keeps that default, and so does null, because instanceof is false for null.
 */
package com.vmware.jvsl.util;

import com.vmware.vim.binding.vim.VirtualDiskManager;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualDiskOption;

/**
 * Commonly used utilities for virtual disk manipulation.
 */
public class CommonDiskUtils {
    /**
     * Get disk type from backing info.
     * @param backing the disk backing info.
     * @return the virtual disk type; preallocated if the backing is not recognized.
     */
    public static VirtualDiskManager.VirtualDiskType getDiskType(VirtualDevice.BackingInfo backing) {
        // This default is what comes back for flat version 1 and raw disk backings, for unlisted
        // backing classes and for a null backing.
        VirtualDiskManager.VirtualDiskType diskType = VirtualDiskManager.VirtualDiskType.preallocated;

        if (backing instanceof VirtualDisk.SparseVer1BackingInfo) {
            diskType = VirtualDiskManager.VirtualDiskType.thin;

        } else if (backing instanceof VirtualDisk.SparseVer2BackingInfo) {
            diskType = VirtualDiskManager.VirtualDiskType.thin;

        } else if (backing instanceof VirtualDisk.FlatVer1BackingInfo) {
            //Keeps the default type.

        } else if (backing instanceof VirtualDisk.FlatVer2BackingInfo) {
            VirtualDisk.FlatVer2BackingInfo flatVer2BackingInfo = (VirtualDisk.FlatVer2BackingInfo)backing;
            // Thin provisioning is checked first, so a backing that is both thin provisioned and
            // eagerly scrubbed is reported as thin.
            if (Boolean.TRUE.equals(flatVer2BackingInfo.getThinProvisioned())) {
                diskType = VirtualDiskManager.VirtualDiskType.thin;
            } else if (Boolean.TRUE.equals(flatVer2BackingInfo.getEagerlyScrub())) {
                diskType = VirtualDiskManager.VirtualDiskType.eagerZeroedThick;
            } else {
                diskType = VirtualDiskManager.VirtualDiskType.preallocated;
            }

        } else if (backing instanceof VirtualDisk.SeSparseBackingInfo) {
            diskType = VirtualDiskManager.VirtualDiskType.seSparse;

        } else if (backing instanceof VirtualDisk.PartitionedRawDiskVer2BackingInfo) {
            //Keeps the default type.

        } else if (backing instanceof VirtualDisk.RawDiskVer2BackingInfo) {
            //Keeps the default type.

        } else if (backing instanceof VirtualDisk.RawDiskMappingVer1BackingInfo) {
            VirtualDisk.RawDiskMappingVer1BackingInfo rawDiskMappingInfo = (VirtualDisk.RawDiskMappingVer1BackingInfo)backing;
            String compatibilityMode = rawDiskMappingInfo.getCompatibilityMode();
            // When the compatibility mode is null, the type stays preallocated.
            if (compatibilityMode != null) {
                // Enum valueOf needs the exact constant name, for example "physicalMode", and
                // throws IllegalArgumentException for any other string.
                VirtualDiskOption.CompatibilityMode enCompMode = VirtualDiskOption.CompatibilityMode.valueOf(compatibilityMode);
                switch (enCompMode) {
                case virtualMode:
                    diskType = VirtualDiskManager.VirtualDiskType.rdm;
                    break;
                case physicalMode:
                    diskType = VirtualDiskManager.VirtualDiskType.rdmp;
                    break;
                // Any other mode leaves the preallocated default.
                default:
                    break;
                }

            }
        }

        return diskType;
    }
}
