/*
 * Supplies the connection-manager service that the agent registers under "ConnectionManager"; both
 * of its methods return at once without doing anything.
 */
package com.sun.cdc.odt;

import com.sun.jme.services.connmanager.ConnectionManagerService;

final class ConnectionMgrImpl implements ConnectionManagerService {
    /**
     * Constructs a ConnectionManagerService service.
     */
    public ConnectionMgrImpl() {}
    
    /**
     * {@inheritDoc}
     */
    public void initializeConnection() {
    }
    
    /**
     * {@inheritDoc}
     */
    public void checkConnection() {
    }
}
