/*
 * Holds one process-wide flag, off by default, that RequestData reads to decide whether hardware
 * ids are always collected.
 */
package de.daltalix.android.idhashlib;

class DeviceIds {
 
	private static boolean enabled = false;
	public static void setEnabled(boolean enabled) {
		DeviceIds.enabled = enabled;
	}
	public static boolean getEnabled() {
		return enabled;
	}
}
