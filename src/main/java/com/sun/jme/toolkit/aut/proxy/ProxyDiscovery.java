package com.sun.jme.toolkit.aut.proxy;

import java.net.Proxy;

/**
 * Finds the HTTP proxy that one source of settings names.
 */
public interface ProxyDiscovery {
    /**
     * @return the proxy, Proxy.NO_PROXY for a direct connection, or null when this source has
     *         no setting
     */
    Proxy getProxy();
}
