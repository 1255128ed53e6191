package com.sun.jme.toolkit.deviceadapter.api;

/*
 * Interface Label:   DeviceAdapter
 *
 * Description:       Defines a mobile device which is being connected to the ToolKit.
 */
public interface DeviceAdapter {

    /**
     * Get mobile device name
     * @return device name
     */
    public String getName();

	/**
	 * Connect to the mobile device
	 * @param devicePort port number which the device is using.
	 * @param arguments arguments supplied to the DeviceAdapter
	 * @throws DeviceNotAvailableException if device is not present.
	 */
    void connect(int devicePort, String[] arguments) throws
			   DeviceNotAvailableException;

    /**
     * Get mobile device properties
     * @param devicePort port number which the device is using.
     * @return mobile device properties
     */
    public DeviceProperties getDeviceProperties(int devicePort);

    /**
     * @return whether the watchdog of the device connections runs
     */
    boolean isDeviceConnectionWatchdogStarted();

    /**
     * @param deviceId the device
     * @return the local port a debugger attaches to for the device
     */
    int getJdwpPort(int deviceId);
}
