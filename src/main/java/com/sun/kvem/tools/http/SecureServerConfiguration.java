/*
 * Extends ServerConfiguration with key store and SSL settings: a JKS store from the SUN provider,
 * SunX509 key managers, fixed passwords and a protocol name. Every value is a constant, and both
 * constructors only pass through to the parent.
 */
package com.sun.kvem.tools.http;

import com.sun.kvem.environment.ToolkitDirs;

import java.io.File;
import java.io.InputStream;

public class SecureServerConfiguration extends ServerConfiguration {

    private static final String KEYSTORE_NAME = "serverkeystore.ks";

    public SecureServerConfiguration(SecureServerConfiguration src) {
        super(src);
    }

    public SecureServerConfiguration(int port, File rootDir, String hostName) {
        super(port, rootDir, hostName);
    }

    public String getKeyStoreFormat() {
        return "JKS";
    }

    public String getKeyStoreProvider() {
        return "SUN";
    }

    public File getKeyStoreFile() {
        return new File(ToolkitDirs.APPDB, KEYSTORE_NAME);
    }

    public InputStream getKeyStoreAsStream() {
        // Loads the key store as a classpath resource of the same name, separately from the file
        // under ToolkitDirs.APPDB that getKeyStoreFile returns.
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(KEYSTORE_NAME);
    }

    public char[] getKeyStorePassword() {
        return "password".toCharArray();
    }

    public String getKeyManagerAlgorithm() {
        return "SunX509";
    }

    public char[] getKeyPassword() {
        return "password".toCharArray();
    }

    public String getSLLProtocol() {
        return "SSLv3";
    }
}
