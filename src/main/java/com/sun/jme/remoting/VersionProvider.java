package com.sun.jme.remoting;

/**
 * A remote object that tells its version.
 */
public interface VersionProvider {
    Version getVersion() throws CommException;
}
