/*
 * Splits a virtual disk's device key into its controller key and unit number on that controller.
 * Each bus type (SCSI, IDE, SATA, NVMe) owns a block of device keys that starts at its own base
 * and holds maxControllers × maxDevices keys. The constructor finds the block that contains the
 * key, and the getters turn the offset within the block into a controller and a slot.
 * getDiskDeviceKey does the reverse mapping.
 */
package com.vmware.jvsl.util;

import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

public class VirtualDiskPlacement {
	
	private static final int SCSI_DISK_DEVICE_KEY_START = 2000;
	private static final int SCSI_DISK_CONTROLLER_KEY_START = 1000;
	private static final int SCSI_DISK_MAX_CONTROLLERS = 4;
	private static final int SCSI_DISK_MAX_DEVICES = 16;

	private static final int IDE_DISK_DEVICE_KEY_START = 3000;
	private static final int IDE_DISK_CONTROLLER_KEY_START = 200;
	private static final int IDE_DISK_MAX_CONTROLLERS = 2;
	private static final int IDE_DISK_MAX_DEVICES = 2;
	
	private static final int SATA_DISK_DEVICE_KEY_START = 16000;
	private static final int SATA_DISK_CONTROLLER_KEY_START = 15000;
	private static final int SATA_DISK_MAX_CONTROLLERS = 4;
	private static final int SATA_DISK_MAX_DEVICES = 30;

	private static final int NVME_DISK_DEVICE_KEY_START = 32000;
	private static final int NVME_DISK_CONTROLLER_KEY_START = 31000;
	private static final int NVME_DISK_MAX_CONTROLLERS = 4;
	private static final int NVME_DISK_MAX_DEVICES = 15;

	/**
	 * The blocks do not overlap. SCSI covers 2000–2063, IDE 3000–3003, SATA 16000–16119 and NVMe
	 * 32000–32059, so at most one constant matches a given key.
	 */
	public enum DeviceTraits {
		SCSI_DEVICE (SCSI_DISK_DEVICE_KEY_START, SCSI_DISK_CONTROLLER_KEY_START, SCSI_DISK_MAX_CONTROLLERS, SCSI_DISK_MAX_DEVICES),
		IDE_DEVICE (IDE_DISK_DEVICE_KEY_START, IDE_DISK_CONTROLLER_KEY_START, IDE_DISK_MAX_CONTROLLERS, IDE_DISK_MAX_DEVICES),
		SATA_DEVICE (SATA_DISK_DEVICE_KEY_START, SATA_DISK_CONTROLLER_KEY_START, SATA_DISK_MAX_CONTROLLERS, SATA_DISK_MAX_DEVICES),
		NVME_DEVICE (NVME_DISK_DEVICE_KEY_START, NVME_DISK_CONTROLLER_KEY_START, NVME_DISK_MAX_CONTROLLERS, NVME_DISK_MAX_DEVICES);

		private final int deviceKeyStart;
		private final int controllerKeyStart;
		private final int maxControllers;
		private final int maxDevices;

		private DeviceTraits(int deviceKeyStart, int controllerKeyStart, int maxControllers, int maxDevices) {
			this.deviceKeyStart = deviceKeyStart;
			this.controllerKeyStart = controllerKeyStart;
			this.maxControllers = maxControllers;
			this.maxDevices = maxDevices;
		}

		boolean matchesDeviceKey(int deviceKey) {
			// The upper bound is exclusive. For example, SCSI ends at 2000 + 4 × 16 = 2064, so
			// 2063 matches and 2064 does not.
			if (deviceKey >= deviceKeyStart && deviceKey < deviceKeyStart + maxControllers * maxDevices) {
				return true;
			}
			return false;
		}

		int getControllerKey(int deviceKey) {
			// Each controller owns maxDevices consecutive keys. For example, SCSI key 2033 gives
			// 1000 + 33 / 16 = 1002.
			return controllerKeyStart + (deviceKey - deviceKeyStart) / maxDevices;
		}

		int getUnitNumber(int deviceKey) {
			// For example, SCSI key 2033 gives 33 % 16 = 1 on its controller.
			return (deviceKey - deviceKeyStart) % maxDevices;
		}

		/**
		 * Takes a zero-based controller number, not a controller key. For example, SCSI controller
		 * 2, unit 1 gives 2000 + 32 + 1 = 2033, the reverse of the examples above.
		 */
		public int getDiskDeviceKey(int controllerNumber, int unitNumber) {
			return deviceKeyStart + controllerNumber * maxDevices + unitNumber;
		}
	}
	
	private int deviceKey;
	private DeviceTraits deviceTraits;
	
	public VirtualDiskPlacement(int deviceKey) {
		super();
		this.deviceKey = deviceKey;
		this.deviceTraits = getDeviceTraits(this.deviceKey);
	}
	
	/**
	 * Throws InvalidArgument when the key lies in no block, so a constructed placement always has
	 * non-null traits.
	 */
	private static DeviceTraits getDeviceTraits(int deviceKey) {
		for (DeviceTraits dt : DeviceTraits.values()) {
			if (dt.matchesDeviceKey(deviceKey)) {
				return dt;
			}
		}
		throw new InvalidArgument("deviceKey");
	}
	
	public int getDeviceKey() {
		return deviceKey;
	}
	
	public int getControllerKey() {
		return deviceTraits.getControllerKey(deviceKey);
	}
	
	public int getUnitNumber() {
		return deviceTraits.getUnitNumber(deviceKey);
	}
}
