package com.sun.jme.toolkit.ui.actions;

import com.sun.jme.toolkit.ueiproxy.RunOptions;

/**
 * A request to the device's application manager that AmsExecImpl carries out in turn: install
 * (0), run (1), stop (2), execute (3), remove (4), pause (5) or resume (6) a suite. The request
 * of no type (-1) stops AmsExecImpl.
 */
class AmsEvent {
    private final int type;
    private String url;
    private String domain;
    private RunOptions runOptions;
    private boolean removeMIDletSuite;
    private String name;
    private String vendor;
    private String className;

    AmsEvent() {
        type = -1;
    }

    /** Installs the suite of the URL. */
    AmsEvent(String url, String domain) {
        type = 0;
        this.url = url;
        this.domain = domain;
    }

    /** Installs and runs the suite of the URL, removing it afterwards when asked. */
    AmsEvent(String url, String domain, RunOptions runOptions, boolean removeMIDletSuite) {
        type = 3;
        this.url = url;
        this.domain = domain;
        this.runOptions = runOptions;
        this.removeMIDletSuite = removeMIDletSuite;
    }

    /** Acts on the installed suite. */
    AmsEvent(int type, String name, String vendor) {
        this.type = type;
        this.name = name;
        this.vendor = vendor;
    }

    /** Acts on a MIDlet of the installed suite. */
    AmsEvent(int type, String name, String vendor, String className) {
        this(type, name, vendor);
        this.className = className;
    }

    /** Runs a MIDlet of the installed suite. */
    AmsEvent(int type, String name, String vendor, String className, RunOptions runOptions) {
        this(type, name, vendor, className);
        this.runOptions = runOptions;
    }

    int getType() {
        return type;
    }

    String getUrl() {
        return url;
    }

    String getDomain() {
        return domain;
    }

    RunOptions getRunOptions() {
        return runOptions;
    }

    boolean getRemoveMIDletSuite() {
        return removeMIDletSuite;
    }

    String getName() {
        return name;
    }

    String getVendor() {
        return vendor;
    }

    String getClassName() {
        return className;
    }
}
