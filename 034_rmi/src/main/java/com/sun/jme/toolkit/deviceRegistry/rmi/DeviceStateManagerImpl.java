package com.sun.jme.toolkit.deviceRegistry.rmi;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceRegistration;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceState;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceStateListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Keeps track of the states of devices and notifies the registered
 * <code>DeviceStateListener</code>s of state changes. Devices that have
 * no stored state are in <code>DeviceState.DEFAULT</code>.
 * <code>DeviceRegistration</code> listeners are notified when a device
 * becomes connected or disconnected.
 */
public class DeviceStateManagerImpl 
    implements DeviceStateManagerImplMBean {
    
    /** Class logger. */
    private static final Logger LOGGER =
        Logger.getLogger(DeviceStateManagerImpl.class);
    
    /**
     * Copy-on-write list, so listeners can be added or removed while a notification loop is
     * iterating it.
     */
    private final List<DeviceStateListener> listeners;
    /**
     * Only states other than DEFAULT are stored; a missing key means DEFAULT.
     */
    private final Map<Integer,DeviceState> nonDefaultStates;
    
    public DeviceStateManagerImpl() {
        listeners = new CopyOnWriteArrayList<DeviceStateListener>();
        nonDefaultStates = new HashMap<Integer,DeviceState>();
    }
    
    public void addDeviceManagerListener(final DeviceRegistration 
            deviceManagerListener) {

        // The adapter is added first; then devices that are already connected are replayed, so the
        // new listener also learns of connections made before it was added.
        synchronized (this) {
        addDeviceStateListener(new DeviceManagerListenerAdapter(
                        deviceManagerListener));

        // XxxListener.registeredDevice(deviceId) corresponds to
        // this interface's stateChanged(deviceId, oldState, newState)
        // when newState.connected == true.
        for (Map.Entry<Integer,DeviceState> integerDeviceStateEntry : nonDefaultStates.entrySet()) {
            Map.Entry e = (Map.Entry) integerDeviceStateEntry;
            if (((DeviceState) e.getValue()).isConnected()) {
                deviceManagerListener.registeredDevice((Integer) e.getKey());
            }
        }
        }

    }
    
    public void removeDeviceManagerListener(final DeviceRegistration 
            deviceManagerListener) {

        // Only the first adapter wrapping this exact instance (compared by identity) is removed,
        // so a listener added twice still has one adapter left.
        for (DeviceStateListener listener : listeners) {
            if (listener instanceof DeviceManagerListenerAdapter) {
                DeviceManagerListenerAdapter a =
                        (DeviceManagerListenerAdapter) listener;

                if (a.getDeviceManagerListener() == deviceManagerListener) {
                    removeDeviceStateListener(listener);
                    break;
                }
            }
        }
    }
    
    /**
     * Associates the <code>deviceId</code> <code>DeviceState.CONNECTED</code>
     * state.
     *
     * @param deviceId the Id of the device
     */
    public synchronized void registeredDevice(final int deviceId) {
        LOGGER.debug("registeredDevice id = " + deviceId);
        setDeviceState(deviceId, DeviceState.CONNECTED);
    }
    
    /**
     * Associates <code>DeviceState.AVAILABLE</code> state to the
     * device with <code>deviceId</code>.
     *
     * @param deviceId the id of the device
     */
    public synchronized void unregisteredDevice(final int deviceId) {
        LOGGER.debug("unregisteredDevice id = " + deviceId);
        setDeviceState(deviceId, DeviceState.AVAILABLE);
    }
    
    public synchronized void setDeviceState(final int deviceId, 
            final DeviceState newState) {
        
        // oldState is never null; an unknown device reports DEFAULT.
        final DeviceState oldState = getDeviceState(deviceId);
        // Setting the current state again stores nothing and notifies nobody.
        if (oldState == newState) {
            return;
        }

        // Setting DEFAULT removes the entry, which keeps the map holding only non-default states.
        if (newState != DeviceState.DEFAULT) {
            // Store the new state
            nonDefaultStates.put(deviceId, newState);
        } else {
            // Remove state for deviceId from store, default = no state
            nonDefaultStates.remove(deviceId);
        }
        LOGGER.debug("Device "
            + deviceId + " state set to: " + newState);
        // Notify listeners
        for (DeviceStateListener listener : listeners) {
            // Listeners run while this object's lock is held, after the new state is already
            // stored.
            listener.stateChanged(deviceId, oldState, newState);
        }
    }
    
    /**
     * Returns an instance of <code>DeviceState</code> that represents the state
     * of the <code>deviceId</code> device.
     *
     * @param deviceId the id of the device
     *
     * @return the instance of <code>DeviceState</code> that
     * represents the state of the <code>deviceId</code> device,
     * not null. DEFAULT if the state is not defined
     */
    public synchronized DeviceState getDeviceState(final int deviceId) {
        DeviceState state = nonDefaultStates.get(deviceId);
        return (state != null) ? state : DeviceState.DEFAULT;
    }

    public void addDeviceStateListener(DeviceStateListener listener) {
        listeners.add(listener);
    }

    public void removeDeviceStateListener(DeviceStateListener listener) {
        listeners.remove(listener);

    }

    /**
     * Turns state changes into registeredDevice/unregisteredDevice calls on a DeviceRegistration.
     */
    private static final class DeviceManagerListenerAdapter
        implements DeviceStateListener {
        
        private final DeviceRegistration deviceManagerListener;
        
        public DeviceManagerListenerAdapter(
                final DeviceRegistration deviceManagerListener) {
            this.deviceManagerListener = deviceManagerListener;
        }
        
        public void stateChanged(final int deviceId,
                                 final DeviceState oldState,
                                 final DeviceState newState) {
            
            // A change between two states with the same connected flag produces no call.
            if (oldState.isConnected() == newState.isConnected()) {
                // None of interest
                return;
            }
            if (newState.isConnected()) {
                // Connected
                deviceManagerListener.registeredDevice(deviceId);
            } else {
                // Disconnected
                deviceManagerListener.unregisteredDevice(deviceId);
            }
        }
        
        /**
         * Lets removeDeviceManagerListener find the adapter that wraps a given listener.
         */
        public DeviceRegistration getDeviceManagerListener() {
            return deviceManagerListener;
        }
    }
}
