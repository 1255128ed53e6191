/*
 * Holds the two local ports that carry a device's standard output and error. Each is set on its
 * own through its setter, is read through OutputRedirection, and is zero until set.
 */
package com.sun.jme.toolkit.device.outputredirect.rmiimpl;

public class OutputRedirectionImpl implements OutputRedirectionImplMBean {
    private int stdoutPortNumber;
    private int stderrPortNumber;

    public int getStdoutPortNumber() {
        return stdoutPortNumber;
    }

    public void setStdoutPortNumber(int stdoutPortNumber) {
        this.stdoutPortNumber = stdoutPortNumber;
    }

    public int getStderrPortNumber() {
        return stderrPortNumber;
    }

    public void setStderrPortNumber(int stderrPortNumber) {
        this.stderrPortNumber = stderrPortNumber;
    }
}
