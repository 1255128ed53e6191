/*
 * Management interface for EventBridge, adding nothing to EventManagerSpiMBean.
 */
package com.sun.kvem.midp;

import com.sun.jme.emulator.events.spi.EventManagerSpiMBean;

public interface EventBridgeMBean extends EventManagerSpiMBean
{
}
