package com.sun.jme.toolkit.deviceRegistry.api;

/**
 * A listener allows an object to be notified when runtime instance is
 * terminated.
 */
public interface RuntimeLauncherListener {

	/**
	 * Called when a launched instance of the runtime is terminated.
	 *
     * @param aDeviceId ID of the device.
	 * @param aStatus the exit status
	 */
	void terminated(int aDeviceId, int aStatus);
}
