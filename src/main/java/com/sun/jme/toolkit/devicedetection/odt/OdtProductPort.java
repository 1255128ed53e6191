package com.sun.jme.toolkit.devicedetection.odt;

/**
 * A port the ODT detector probes on every device address.
 */
public class OdtProductPort {
    private int portNumber;

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }
}
