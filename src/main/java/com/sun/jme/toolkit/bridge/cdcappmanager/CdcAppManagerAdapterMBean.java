/*
 * Management view of the adapter, adding nothing to CdcAppManager.
 */
package com.sun.jme.toolkit.bridge.cdcappmanager;

import com.sun.jme.toolkit.device.cdcappmanager.api.CdcAppManager;

public interface CdcAppManagerAdapterMBean extends CdcAppManager {
    
}
