/*
 * Joins the device-state and registration-manager contracts in one interface, adding no methods,
 * which DeviceStateManagerImpl implements.
 */
package com.sun.jme.toolkit.deviceRegistry.rmi;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceRegistrationManager;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceStateManager;

public interface DeviceStateManagerImplMBean 
    extends DeviceStateManager, DeviceRegistrationManager {
}
