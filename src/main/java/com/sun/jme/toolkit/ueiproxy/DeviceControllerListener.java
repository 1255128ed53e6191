package com.sun.jme.toolkit.ueiproxy;

/**
 * Told when the device of a controller is disconnected and when the controller stops.
 */
public interface DeviceControllerListener {
    void deviceDisconnected(DeviceController deviceController);

    void controllerStopped(DeviceController deviceController);
}
