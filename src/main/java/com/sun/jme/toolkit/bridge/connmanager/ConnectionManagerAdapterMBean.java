package com.sun.jme.toolkit.bridge.connmanager;

import com.sun.jme.toolkit.device.connmanager.api.ConnectionManager;

/**
 * Management interface of the connection manager of a device.
 */
public interface ConnectionManagerAdapterMBean extends ConnectionManager {
}
