package com.sun.jme.toolkit.bridge.profiler;

import com.sun.jme.toolkit.device.profiler.api.Profiler;
import com.sun.jme.toolkit.netmon.channel.ChannelProxyApi;

/**
 * MBean interface exposing the com.sun.jme.toolkit.device.profiler.api.Profiler interface.
 * The ProfilerAdapter class implements this interface.
 */
public interface ProfilerAdapterMBean extends Profiler, ChannelProxyApi {
}
