package com.sun.jme.emulator.events.spi;

/**
 * The MBean suffix follows the JMX standard MBean naming pattern, whose interface methods become
 * the exposed management operations.
 */
public interface EventManagerSpiMBean {

    void injectJcovEvent();

    void injectSystemEvent(int deviceId);

    void injectShutdownEvent();
    void injectResumeEvent();

    /**
     * Tells the device an event of one subscriber (SIM) of the device.
     */
    void injectSubscriberEvent(int subscriberId, int code);

    /**
     * Tells the device an event of one of its access points.
     */
    void injectAccessPointEvent(int accessPointId, int event);

    void injectSwitchStateEvent(int deviceId);

    void injectRotateEvent(int deviceId);

    void injectKeyPressedEvent(boolean virtual, int deviceId, int character, int keyCode, int modifiers);

    void injectKeyRepeatedEvent(boolean virtual, int deviceId, int character, int keyCode, int modifiers);

    void injectKeyReleasedEvent(boolean virtual, int deviceId, int character, int keyCode, int modifiers);
}
