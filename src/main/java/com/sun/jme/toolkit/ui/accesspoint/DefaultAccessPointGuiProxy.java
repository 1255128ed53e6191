/*
 * Adapts one AccessPointModel to the AccessPointGuiProxy interface, and every setter passes its
 * value straight to that model. Property changes from the model are fired again with this proxy as
 * the source, so listeners register on the proxy rather than on the model. Swing controls exist
 * only after createGuiControls has run.
 */
package com.sun.jme.toolkit.ui.accesspoint;

import com.sun.jme.toolkit.ui.accesspoint.api.BearerType;
import com.sun.jme.toolkit.ui.accesspoint.api.NetworkInterfaceSelector;
import com.sun.jme.toolkit.ui.accesspoint.api.NetworkType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class DefaultAccessPointGuiProxy implements AccessPointGuiProxy {
    private final AccessPointModel accessPoint = new AccessPointModel();
    private AccessPointControllersPanel guiControls; 
    private boolean initialized;
    
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    
    /**
     * Re-fires each model event with this proxy as the source. The names, values and propagation
     * id are kept, so listeners see the proxy and not the inner model.
     */
    private final PropertyChangeListener propertyChangeForwarder = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            PropertyChangeEvent relayEvt = new PropertyChangeEvent(DefaultAccessPointGuiProxy.this, 
                    evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
            relayEvt.setPropagationId(evt.getPropagationId());
            pcs.firePropertyChange(relayEvt);
        }
    };
    
    public DefaultAccessPointGuiProxy() {
        accessPoint.addPropertyChangeListener(propertyChangeForwarder);
    }
    
    public void start() {
        accessPoint.clearDirty();
    }
    
    /**
     * Until this runs, getGuiControls returns null. AccessPointStorage calls it only for access
     * points that belong to the current subscriber or to all subscribers.
     */
    public void createGuiControls() {
        guiControls = new AccessPointControllersPanel();
        guiControls.bind(accessPoint);
        // Clearing the dirty flag is queued on the Swing event thread. It therefore runs after
        // work already queued there, and the newly bound model starts out clean.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                accessPoint.clearDirty();
            }
        });
    }
    
    public void initNetworkInterface() {
        // Only a default, connected access point whose interface is set but disconnected gets the
        // default interface. A null interface is left unchanged.
        if (accessPoint.isDefault() && accessPoint.isConnected() &&
                accessPoint.getNetworkInterface() != null && accessPoint.getNetworkInterface().isDisconnected()) {
            accessPoint.setNetworkInterface(NetworkInterfaceSelector.getDefaultNetworkInterface());
        }
    }
    
    /**
     * No set-up or tear-down is needed, so both always report success.
     */
    public boolean init() {
        return true;
    }

    public boolean finish() {
        return true;
    }

    public boolean isAvailableWritable() {
        return accessPoint.isAvailableWritable();
    }

    public boolean isConnectedWritable() {
        return accessPoint.isConnectedWritable();
    }

    public JComponent getGuiControls() {
        return guiControls;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }
    
    
    public void setId(int id) {
        accessPoint.setId(id);
    }
    
    public void setSubscriberId(int subscriberId) {
        accessPoint.setSubscriberId(subscriberId);
    }

    public void setName(String name) {
        accessPoint.setName(name);
    }

    public void setPriority(int priority) {
        accessPoint.setPriority(priority);
    }

    public void setServiceType(String value) {
        accessPoint.setServiceType(value);
    }

    public void setBearerType(String value) {
        // The string is converted with BearerType.getByString before it reaches the model.
        accessPoint.setBearerType(BearerType.getByString(value));
    }

    public void setNetworkType(String value) {
        accessPoint.setNetworkType(NetworkType.getByString(value));
    }

    public void setHttpProxy(String value) {
        accessPoint.setHttpProxy(value);
    }

    public void setHttpsProxy(String value) {
        accessPoint.setHttpsProxy(value);
    }

    public void setUseHttpProxyAuth(boolean value) {
        accessPoint.setUseHttpProxyAuth(value);
    }

    public void setHttpProxyUserName(String value) {
        accessPoint.setHttpProxyUserName(value);
    }

    public void setHttpProxyPassword(String value) {
        accessPoint.setHttpProxyPassword(value);
    }

    public void setWifiStrength(int value) {
        accessPoint.setWifiStrength(value);
    }

    public void setWifiSSID(String value) {
        accessPoint.setWifiSSID(value);
    }

    public void setAvailable(boolean value) {
        accessPoint.setAvailable(value);
    }

    public void setConnected(boolean value) {
        // Only the first call can assign the default interface, and only if that call passes true.
        // Any call marks the proxy initialized, so setConnected(false) followed by
        // setConnected(true) never assigns it.
        if (value && !initialized) {
            accessPoint.setDefaultNetworkInterface();
        }
        accessPoint.setConnected(value);
        initialized = true;
    }

    public void setDefault(boolean value) {
        accessPoint.setDefault(value);
    }
    
    public void setNetworkInterface(NetworkInterfaceSelector value) {
        accessPoint.setNetworkInterface(value);
    }

    /**
     * Returns the live model and not a copy. Changes made through it fire this proxy's listeners
     * and can mark it dirty for the next save.
     */
    public AccessPointModel getAccessPointInfo() {
        return accessPoint;
    }

}
