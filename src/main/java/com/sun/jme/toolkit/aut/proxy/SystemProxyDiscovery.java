package com.sun.jme.toolkit.aut.proxy;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * The proxy of the Java system properties http.proxyHost and http.proxyPort; a direct
 * connection when none is set.
 */
public class SystemProxyDiscovery implements ProxyDiscovery {
    public Proxy getProxy() {
        String host = System.getProperty("http.proxyHost");
        if (host == null || host.length() == 0) {
            return Proxy.NO_PROXY;
        }
        return new Proxy(Proxy.Type.HTTP,
                InetSocketAddress.createUnresolved(host, Integer.getInteger("http.proxyPort", 80)));
    }
}
