package com.sun.jme.toolkit.util.winreg;

/**
 * Stand-in (stubs/) for the native Windows registry access, which cannot be had: this machine
 * has no Windows registry, so every call fails with NativeException.
 */
public class WindowsRegistry {
    private static final WindowsRegistry INSTANCE = new WindowsRegistry();

    public static WindowsRegistry getInstance() {
        return INSTANCE;
    }

    public String getStringValue(int root, String path, String name) throws NativeException {
        throw new NativeException("No Windows registry: " + path + "\\" + name);
    }

    public void setStringValue(int root, String path, String name, String value) throws NativeException {
        throw new NativeException("No Windows registry: " + path + "\\" + name);
    }
}
