/*
 * Holds the JDWP port a debugger attaches to; it is zero until set.
 */
package com.sun.jme.toolkit.device.debugging.rmiimpl;

public class DebuggingImpl implements DebuggingImplMBean {
    private int jdwpPortNumber;

    public int getJdwpPortNumber() {
        return jdwpPortNumber;
    }

    public void setJdwpPortNumber(int jdwpPortNumber) {
        this.jdwpPortNumber = jdwpPortNumber;
    }
}
