/*
 * Runs a keytool implementation by reflectively calling the static main(String[]) of the
 * configured object's class with the stored arguments. Before the call, any non-empty default
 * keystore paths are published as system properties. Setters must supply the implementation,
 * arguments and latch before start(). The latch is then released once main returns or fails.
 */
package com.sun.jme.toolkit.mekeytool;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class MeKeyToolWrapper {

    private static final Logger LOGGER = Logger
            .getLogger(MeKeyToolWrapper.class);
    /**
     * Not counted down when start() returns early because no implementation was set.
     */
    private CountDownLatch shutdownLatch;
    /**
     * Every element must be a String, or toArray into String[] throws ArrayStoreException, which
     * start() logs.
     */
    private ArrayList args;
    private Object meKeytoolImpl;
    private String defaultMeKeystore;
    private String defaultKeystore;

    public void setShutdownLatch(CountDownLatch shutdownLatch) {
        this.shutdownLatch = shutdownLatch;
    }

    public void setArguments(ArrayList args) {
        this.args = args;
    }

    public void setMeKeytoolImpl(Object meKeytoolImpl) {
        this.meKeytoolImpl = meKeytoolImpl;
    }

    public void setDefaultMeKeystore(String keystoreStr) {
        this.defaultMeKeystore = keystoreStr;
    }
    
    public String getDefaultMeKeystore() {
        return defaultMeKeystore;
    }

    public void setDefaultKeystore(String keystoreStr) {
        this.defaultKeystore = keystoreStr;
    }
    
    public String getDefaultKeystore() {
        return defaultKeystore;
    }

    public void start() throws Exception {
        if (meKeytoolImpl == null) {
            LOGGER.fatal("ME keytool implementation wasn't set!");
            return;
        }
        // Null or empty values leave any existing system property unchanged.
        if (getDefaultMeKeystore() != null &&
                getDefaultMeKeystore().length() > 0) {
            System.setProperty("default.mekeystore", getDefaultMeKeystore());
            LOGGER.info("Set default ME keystore to " + getDefaultMeKeystore());
        }
        if (getDefaultKeystore() != null &&
                getDefaultKeystore().length() > 0) {
            System.setProperty("default.keystore", getDefaultKeystore());
            LOGGER.info("Set default keystore to " + getDefaultKeystore());
        }
        try {
            // A null invocation target means main must be static. Lookup and invocation failures
            // are logged, not rethrown.
            meKeytoolImpl.getClass().getMethod("main", new Class[]{String[].class}).
                    invoke(null, new Object[]{args.toArray(new String[args.size()])});
        } catch (Exception ex) {
            LOGGER.error("Failed to call main method of MEKeyTool implementation!", ex);
        } finally {
            shutdownLatch.countDown();
        }
    }
}
