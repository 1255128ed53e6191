package com.sun.jme.toolkit.util.winreg;

/**
 * Stand-in (stubs/): the failure of a call into the Windows registry.
 */
public class NativeException extends Exception {
    public NativeException(String message) {
        super(message);
    }
}
