package com.sun.jme.toolkit.bridge.midletmanager;

import com.sun.jme.toolkit.device.appmanager.api.AppManager;

/**
 * Management interface of the application manager of a device, as the tool's processes see it.
 */
public interface AppManagerAdapterMBean extends AppManager {
}
