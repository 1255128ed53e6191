/*
 * Looks through each profile directory under ~/.mozilla/firefox for a prefs.js and returns the
 * first manual HTTP proxy found, as an unresolved address. getProxy walks the files and proxy
 * parses the text of one file, so proxy can also be given a string directly. Null means no
 * readable profile had type 1 and a non-empty host.
 */
package com.sun.jme.toolkit.aut.proxy;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The manual HTTP proxy of a Mozilla profile: network.proxy.http and network.proxy.http_port in
 * the prefs.js of a profile under ~/.mozilla/firefox, when network.proxy.type is 1.
 */
public class MozillaProxyDiscovery implements ProxyDiscovery {
    /**
     * Group 1 is the pref name and group 2 its value without the quotes. For example,
     * user_pref("network.proxy.http_port", 3128); gives the name network.proxy.http_port and the
     * value 3128.
     */
    private static final Pattern PREF = Pattern.compile("user_pref\\(\"([^\"]+)\",\\s*\"?([^\"\\)]*)\"?\\);");

    public Proxy getProxy() {
        // listFiles gives null when the directory is missing or cannot be listed.
        File[] profiles = new File(System.getProperty("user.home"), ".mozilla/firefox").listFiles();
        if (profiles == null) {
            return null;
        }
        // Profiles are tried in listFiles order, which has no set order, so with several proxied
        // profiles any one of them may win.
        for (File profile : profiles) {
            File prefs = new File(profile, "prefs.js");
            if (prefs.isFile()) {
                try {
                    Proxy proxy = proxy(new String(Files.readAllBytes(prefs.toPath()), "UTF-8"));
                    if (proxy != null) {
                        return proxy;
                    }
                } catch (IOException e) {
                    // next profile
                }
            }
        }
        return null;
    }

    static Proxy proxy(String prefs) {
        String type = null;
        String host = null;
        // Stays 80 when the file has no http_port pref.
        int port = 80;
        Matcher matcher = PREF.matcher(prefs);
        // A pref that appears more than once keeps its last value. A non-numeric port throws
        // NumberFormatException, which passes out of getProxy because it catches only IOException.
        while (matcher.find()) {
            if (matcher.group(1).equals("network.proxy.type")) {
                type = matcher.group(2).trim();
            } else if (matcher.group(1).equals("network.proxy.http")) {
                host = matcher.group(2).trim();
            } else if (matcher.group(1).equals("network.proxy.http_port")) {
                port = Integer.parseInt(matcher.group(2).trim());
            }
        }
        // Only type "1" counts, so any other type, or no type at all, gives null even when a host
        // is set.
        if (!"1".equals(type) || host == null || host.length() == 0) {
            return null;
        }
        return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
    }
}
