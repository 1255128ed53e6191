/*
 * Exposes the DeviceManager contract unchanged as the interface that WorkdirDeviceManager
 * implements.
 */
package com.sun.jme.toolkit.deviceRegistry.rmi;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceManager;

public interface WorkdirDeviceManagerMBean extends DeviceManager {
}
