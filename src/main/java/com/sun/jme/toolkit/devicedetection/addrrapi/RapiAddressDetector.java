/*
 * Mirrors the devices a RAPI client service reports as connected into a DeviceAddressManager as IP
 * device addresses, keyed by device name. start registers as a listener and adds each
 * already-connected device, connect and disconnect callbacks then add or withdraw addresses, and
 * stop withdraws every address added. Both setters must be called before start or stop.
 */
package com.sun.jme.toolkit.devicedetection.addrrapi;

import com.sun.jme.toolkit.devicedetection.api.DeviceAddress;
import com.sun.jme.toolkit.devicedetection.api.DeviceAddressManager;
import com.sun.jme.toolkit.devicedetection.api.DeviceIpAddress;
import com.sun.jme.toolkit.devicedetection.rapiclient.ConnectionInfo;
import com.sun.jme.toolkit.devicedetection.rapiclient.RapiClientService;
import com.sun.jme.toolkit.devicedetection.rapiclient.RapiConnectionListener;

import java.util.HashMap;
import java.util.Map;

public final class RapiAddressDetector implements RapiConnectionListener {

    private DeviceAddressManager deviceAddressManager;
    private RapiClientService rapiClientService;
    /**
     * Addresses handed to the manager, at most one per device name, so each can be withdrawn
     * later.
     */
    private final Map<String, DeviceAddress> addedDeviceAddresses = new HashMap<String, DeviceAddress>();
    private boolean stopping;

    public void setDeviceAddressManager(DeviceAddressManager deviceAddressManager) {
        this.deviceAddressManager = deviceAddressManager;
    }

    public void setRapiClientService(RapiClientService rapiClientService) {
        this.rapiClientService = rapiClientService;
    }

    public synchronized void start() {
        // The listener is registered before the snapshot is read so no connection is missed. A
        // device seen both ways is simply replaced by addDeviceAddress.
        rapiClientService.addConnectionListener(this);
        ConnectionInfo[] connectedDevices = rapiClientService.getConnectedDevices();
        for (ConnectionInfo info : connectedDevices) {
            addDeviceAddress(info);
        }
    }

    public void stop() {
        rapiClientService.removeConnectionListener(this);
        synchronized (this) {
            // Taking the monitor waits out any running callback; later callbacks then return
            // early, so the map is not changed while it is cleared below.
            stopping = true;
        }
        for (DeviceAddress address : addedDeviceAddresses.values()) {
            deviceAddressManager.removeDeviceAddress(address);
        }
        addedDeviceAddresses.clear();
    }

    public synchronized void deviceConnected(ConnectionInfo info) {
        if (stopping) return;
        addDeviceAddress(info);
    }

    public synchronized void deviceDisconnected(String deviceName) {
        if (stopping) return;
        removeDeviceAddress(deviceName);
    }

    private void addDeviceAddress(ConnectionInfo info) {
        // A device already recorded under this name is withdrawn first so its address is not left behind.
        removeDeviceAddress(info.getDeviceName());
        DeviceAddress address = createDeviceAddress(info);
        deviceAddressManager.addDeviceAddress(address);
        addedDeviceAddresses.put(info.getDeviceName(), address);
    }

    private void removeDeviceAddress(String deviceName) {
        final DeviceAddress address = addedDeviceAddresses.get(deviceName);
        if (address != null) {
            deviceAddressManager.removeDeviceAddress(address);
            addedDeviceAddresses.remove(deviceName);
        }
    }

    private DeviceAddress createDeviceAddress(ConnectionInfo info) {
        // The device side's textual IP comes first, then the host side's.
        return new DeviceIpAddress(info.getDeviceAddress().getHostAddress(), info.getHostAddress().getHostAddress());
    }
}
