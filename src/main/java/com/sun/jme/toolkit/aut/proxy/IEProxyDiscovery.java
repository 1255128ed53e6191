/*
 * Reads Internet Explorer's proxy from the current user's registry settings and returns it as an
 * unresolved HTTP proxy. It returns null when ProxyEnable is not "1" or when anything about the
 * settings cannot be read or parsed.
 */
package com.sun.jme.toolkit.aut.proxy;

import com.sun.jme.toolkit.util.winreg.NativeException;
import com.sun.jme.toolkit.util.winreg.WindowsRegistry;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * The proxy of Internet Explorer: ProxyServer ("host:port") of the user's Internet Settings in
 * the Windows registry, when ProxyEnable is 1.
 */
public class IEProxyDiscovery implements ProxyDiscovery {
    private static final int CURRENT_USER = 1;
    private static final String SETTINGS = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

    public Proxy getProxy() {
        try {
            WindowsRegistry registry = WindowsRegistry.getInstance();
            // The "1".equals form also covers a missing value: a null result simply fails the
            // test.
            if (!"1".equals(registry.getStringValue(CURRENT_USER, SETTINGS, "ProxyEnable"))) {
                return null;
            }
            String server = registry.getStringValue(CURRENT_USER, SETTINGS, "ProxyServer");
            // Splits at the last colon, so "host:8080" gives host "host" and port 8080. A value
            // with no colon makes colon -1, so substring(0, -1) throws.
            int colon = server.lastIndexOf(':');
            return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(
                    server.substring(0, colon), Integer.parseInt(server.substring(colon + 1))));
        } catch (NativeException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
