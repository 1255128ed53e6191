/*
 * Management interface of ConnectionManagerImpl: the ConnectionManager operations, nothing more.
 */
package com.sun.jme.toolkit.device.connmanager;

import com.sun.jme.toolkit.device.connmanager.api.ConnectionManager;

public interface ConnectionManagerImplMBean extends ConnectionManager {
}
