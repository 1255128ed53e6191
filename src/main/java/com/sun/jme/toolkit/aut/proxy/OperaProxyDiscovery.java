/*
 * Reads ~/.opera/opera6.ini line by line and keeps track of the section it is in. From the [Proxy]
 * section it collects the HTTP server value and the Use HTTP flag. It returns an unresolved HTTP
 * proxy only when the flag is set and the server is non-empty. A missing file or a read error
 * gives null.
 */
package com.sun.jme.toolkit.aut.proxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * The HTTP proxy of Opera: "HTTP server=host:port" in the [Proxy] section of ~/.opera/opera6.ini,
 * when "Use HTTP=1" is set there.
 */
public class OperaProxyDiscovery implements ProxyDiscovery {
    public Proxy getProxy() {
        File ini = new File(System.getProperty("user.home"), ".opera/opera6.ini");
        if (!ini.isFile()) {
            return null;
        }
        String server = null;
        boolean use = false;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(ini));
            try {
                // Every section header resets this flag, so matching keys in other sections are
                // ignored.
                boolean inProxy = false;
                for (String line; (line = reader.readLine()) != null;) {
                    line = line.trim();
                    if (line.startsWith("[")) {
                        // Section headers match without regard to case, but keys must match
                        // exactly after trimming.
                        inProxy = line.equalsIgnoreCase("[Proxy]");
                    } else if (inProxy && line.startsWith("HTTP server=")) {
                        server = line.substring("HTTP server=".length()).trim();
                    } else if (inProxy && line.equals("Use HTTP=1")) {
                        use = true;
                    }
                }
            } finally {
                // Closing in finally frees the file even when readLine throws.
                reader.close();
            }
        } catch (IOException e) {
            return null;
        }
        if (!use || server == null || server.length() == 0) {
            return null;
        }
        // "host:8080" gives host "host" and port 8080, and a value with no colon is taken as the
        // host on port 80. A non-numeric port throws NumberFormatException out of this method.
        int colon = server.lastIndexOf(':');
        int port = colon == -1 ? 80 : Integer.parseInt(server.substring(colon + 1));
        String host = colon == -1 ? server : server.substring(0, colon);
        return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
    }
}
