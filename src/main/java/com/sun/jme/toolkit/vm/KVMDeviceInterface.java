/*
 * Hooks for setting up and tearing down the device's window system.
 */
package com.sun.jme.toolkit.vm;

@SuppressWarnings({"platform"})
public interface KVMDeviceInterface {
  public void initializeWindowSystem();

  public void finalizeWindowSystem();
}
