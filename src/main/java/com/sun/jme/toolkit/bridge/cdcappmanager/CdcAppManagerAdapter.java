/*
 * Lets local callers drive a remote CDC application manager service. Start requests go to the
 * service, and any CommException comes back as an unchecked exception. State events that the
 * service pushes back are passed on to each registered listener. The listener list is
 * copy-on-write, so listeners can be added or removed while events are being delivered.
 */
package com.sun.jme.toolkit.bridge.cdcappmanager;

import com.sun.jme.remoting.CommException;
import com.sun.jme.services.cdcappmanager.CdcAppManagerService;
import com.sun.jme.services.cdcappmanager.CdcAppStateObserver;
import com.sun.jme.toolkit.device.cdcappmanager.api.CdcAppEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CdcAppManagerAdapter implements CdcAppManagerAdapterMBean, CdcAppStateObserver {

    private final CdcAppManagerService cdcAppManagerJmeService;
    /**
     * Iteration works on a snapshot, so changing the list during delivery never breaks the loop.
     * Each add or remove copies the whole list.
     */
    private List<CdcAppEventListener> listeners = new CopyOnWriteArrayList<CdcAppEventListener>();
    
    public CdcAppManagerAdapter(CdcAppManagerService cdcAppManagerJmeService) {
        this.cdcAppManagerJmeService = cdcAppManagerJmeService;
    }
    
    public int startCdcApplication(final String subsystemName, String[] applicationParameters, String[] applicationRequirements) {
        try {
            return cdcAppManagerJmeService.startCdcApplication(subsystemName, applicationParameters, applicationRequirements);
        } catch (CommException ex) {
            // Callers get a RuntimeException with the CommException as its cause.
            throw new RuntimeException(ex);
        }
    }

    public void handleCdcAppEvent(String event) throws CommException {
        // A listener that throws CommException ends delivery for the listeners after it. The
        // exception then goes to the service's caller.
        for (CdcAppEventListener prop : listeners) {
            prop.handleCdcAppEvent(event);
        }
    }
    
    public void handleAmsEvent(byte[] data, int dataLen) {
        // AMS events are ignored
    }

    public void addCdcAppEventListener(CdcAppEventListener listener) {
        listeners.add(listener);
    }

    public void removeCdcAppEventListener(CdcAppEventListener listener) {
        listeners.remove(listener);
    }       

}
