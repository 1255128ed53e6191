/*
 * Adds pen down, up and move calls, each taking a device id, a pointer id and an AWT mouse event.
 */
package com.sun.jme.emulator.events.spi;

import java.awt.event.MouseEvent;

public interface EventManagerSpi extends EventManagerSpiMBean {

    void penDown(int deviceId, int pointerId, MouseEvent pressedEvent);

    void penUp(int deviceId, int pointerId, MouseEvent releasedEvent);

    void penMove(int deviceId, int pointerId, MouseEvent dragEvent);

}
