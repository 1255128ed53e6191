package com.sun.jme.toolkit.devicedetection.rmi;

import com.sun.jme.toolkit.devicedetection.api.DeviceAddressManager;

/**
 * Management interface of DeviceAddressManagerImpl.
 */
public interface DeviceAddressManagerImplMBean extends DeviceAddressManager {
}
