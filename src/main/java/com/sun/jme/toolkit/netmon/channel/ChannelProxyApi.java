package com.sun.jme.toolkit.netmon.channel;

import com.sun.jme.toolkit.netmon.NetmonAttachListener;

/**
 * The device's channel to the network monitors.
 */
public interface ChannelProxyApi {
    boolean hasAttachedNetMonitors();

    void addNetMonitorAttachListener(NetmonAttachListener listener);

    void removeNetMonitorAttachListener(NetmonAttachListener listener);
}
