/*
 * Management interface of SystemManagerImpl; it adds nothing to SystemManager.
 */
package com.sun.jme.toolkit.device.sysmanager;

import com.sun.jme.toolkit.device.sysmanager.api.SystemManager;

public interface SystemManagerImplMBean extends SystemManager {
}
