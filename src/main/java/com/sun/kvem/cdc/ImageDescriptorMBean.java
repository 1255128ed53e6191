package com.sun.kvem.cdc;

/**
 * An image of the device's VM as the tool's other processes reach it: its pixels.
 */
public interface ImageDescriptorMBean {

    int[] getData();
}
