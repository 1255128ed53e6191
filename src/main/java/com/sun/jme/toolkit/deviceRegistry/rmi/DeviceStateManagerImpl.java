/*
 * Keeps a state for each device id, storing only states other than DEFAULT, so any id that is not
 * stored reads as DEFAULT. setDeviceState is the single place where state changes, and it notifies
 * each DeviceStateListener. registeredDevice and unregisteredDevice go through it with CONNECTED
 * and AVAILABLE. A DeviceRegistration callback is wrapped in an adapter that turns state changes
 * into register and unregister calls. Runtime launcher listeners are a separate list that only
 * terminated notifies.
 */
package com.sun.jme.toolkit.deviceRegistry.rmi;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceRegistration;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceState;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceStateListener;
import com.sun.jme.toolkit.deviceRegistry.api.RuntimeLauncherListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Default implementation of the {@link DeviceStateManagerImplMBean} interface.
 */
public class DeviceStateManagerImpl implements DeviceStateManagerImplMBean
{
    private static final Logger LOGGER = Logger.getLogger(DeviceStateManagerImpl.class);

    /** Non-default device states. */
    private final Map<Integer, DeviceState> nonDefaultStates;

    /** Ids of devices whose state has been set at least once. */
    private final Set<Integer> nonDefaultStateDevices;

    /** List of device state listeners. */
    private final List<DeviceStateListener> listeners;
    
    /** List of Runtime Launcher listeners. */
    private final List<RuntimeLauncherListener> vmListeners;

    /**
     * Constructor.
     */
    public DeviceStateManagerImpl()
    {
        nonDefaultStates = new HashMap<Integer, DeviceState>();
        listeners = new CopyOnWriteArrayList<DeviceStateListener>();
        vmListeners = new CopyOnWriteArrayList<RuntimeLauncherListener>();
        nonDefaultStateDevices = new HashSet<Integer>();
    }

    /**
     * Synchronized so that no state change can fall between adding the adapter and the replay. The
     * new listener first hears about every device that is already connected, and it gets later
     * changes through the adapter.
     */
    public synchronized void addDeviceManagerListener(DeviceRegistration listener)
    {
        addDeviceStateListener(new DeviceManagerListenerAdapter(listener));
        // Find all devices that are connected and notify this callback
        for (Map.Entry<Integer, DeviceState> e : nonDefaultStates.entrySet())
        {
            if (e.getValue().isConnected())
            {
                listener.registeredDevice(e.getKey());
            }
        }
    }

    /**
     * Matches by identity and removes only the first adapter that wraps this instance. If the same
     * listener was added twice, one adapter stays registered.
     */
    public void removeDeviceManagerListener(DeviceRegistration listener)
    {
        for (DeviceStateListener dsl : listeners)
        {
            if (dsl instanceof DeviceManagerListenerAdapter &&
                    ((DeviceManagerListenerAdapter) dsl).getDeviceManagerListener() == listener)
            {
                removeDeviceStateListener(dsl);
                break;
            }
        }
    }
    
    public void addRuntimeLauncherListener(RuntimeLauncherListener listener)
    {
        // The lock on vmListeners makes adds and removes wait while terminated is still iterating
        // over the list.
        synchronized (vmListeners)
        {
            vmListeners.add(listener);
        }
    }

    public void removeRuntimeLauncherListener(RuntimeLauncherListener listener)
    {
        synchronized (vmListeners)
        {
            vmListeners.remove(listener);
        }
    }

    public int terminated(int deviceId, int exitCode)
    {
        LOGGER.debug("terminated deviceId = " + deviceId + "; exit code = " + exitCode);
        synchronized (vmListeners)
        {
            for (RuntimeLauncherListener listener : vmListeners)
                listener.terminated(deviceId, exitCode);
        }
        // Returns 1 whatever the listeners do.
        return 1;
    }

    public synchronized void registeredDevice(int deviceId)
    {
        LOGGER.debug("registeredDevice id = " + deviceId);
        setDeviceState(deviceId, DeviceState.CONNECTED);
    }

    public synchronized void unregisteredDevice(int deviceId)
    {
        LOGGER.debug("unregisteredDevice id = " + deviceId);
        setDeviceState(deviceId, DeviceState.AVAILABLE);
    }

    /**
     * Listeners fire when the state changes, and also the first time an id is set even if the
     * value stays the same. Example: a first setDeviceState(5, DEFAULT) leaves the map unchanged
     * but notifies DEFAULT to DEFAULT. Repeating the call notifies no one.
     */
    public synchronized void setDeviceState(int deviceId, DeviceState state)
    {
        DeviceState oldState = getDeviceState(deviceId);
        if (oldState != state)
        {
            // DEFAULT is stored as the absence of an entry, so the map holds only states other
            // than DEFAULT.
            if (state != DeviceState.DEFAULT)
            {
                nonDefaultStates.put(deviceId, state);
            }
            else
            {
                nonDefaultStates.remove(deviceId);
            }
        }

        if (oldState != state || !nonDefaultStateDevices.contains(deviceId))
        {
            LOGGER.debug("Device " + deviceId + " state set to: " + state);
            // Ids are never removed from this set, even after a device goes back to DEFAULT, so
            // the first-set notification happens once per id.
            if (!nonDefaultStateDevices.contains(deviceId))
            {
                nonDefaultStateDevices.add(deviceId);
            }
            
            // Listeners run while this object's lock is held, in the order they were registered. A
            // listener that calls back into a synchronized method re-enters the lock on the same
            // thread.
            for (DeviceStateListener l : listeners)
            {
                l.stateChanged(deviceId, oldState, state);
            }
        }
    }

    /**
     * Any id that is unknown or was never set gives DEFAULT, never null.
     */
    public synchronized DeviceState getDeviceState(int deviceId)
    {
        DeviceState state = nonDefaultStates.get(deviceId);
        if (state != null)
        {
            return state;
        }
        else
        {
            return DeviceState.DEFAULT;
        }
    }

    /**
     * Not synchronized; the copy-on-write list lets this run during the loop in setDeviceState. A
     * listener added during a notification does not receive that event.
     */
    public void addDeviceStateListener(DeviceStateListener listener)
    {
        listeners.add(listener);
    }

    public void removeDeviceStateListener(DeviceStateListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Adapter that passes state change notification to the DeviceRegistration instance.
     */
    private static final class DeviceManagerListenerAdapter implements DeviceStateListener
    {
        private final DeviceRegistration deviceManagerListener;

        public DeviceManagerListenerAdapter(DeviceRegistration deviceManagerListener)
        {
            this.deviceManagerListener = deviceManagerListener;
        }

        public void stateChanged(int deviceId, DeviceState oldState, DeviceState state)
        {
            // Only a change in connectedness is passed on. A move from a state that is not
            // connected to a connected one calls registeredDevice, and the reverse calls
            // unregisteredDevice.
            if (oldState.isConnected() == state.isConnected())
            {
                return;
            }
            else if (state.isConnected())
            {
                deviceManagerListener.registeredDevice(deviceId);
            }
            else
            {
                deviceManagerListener.unregisteredDevice(deviceId);
            }
        }

        public DeviceRegistration getDeviceManagerListener()
        {
            return deviceManagerListener;
        }
    }
}
