package com.sun.jme.toolkit.deviceadapter.api;

/**
 * What a device adapter tells of one of its devices. Flags are text ("true"/"false"), and null
 * where the device does not say.
 */
public interface DeviceProperties {
    String getDescription();

    String getConfiguration();

    String getProfile();

    String getScreenWidth();

    String getScreenHeight();

    boolean isSecondaryScreenSupported();

    String getSecondaryScreenWidth();

    String getSecondaryScreenHeight();

    String getBitDepth();

    String isColor();

    String isTouch();

    String getSecurityDomains();

    String[] getArguments();

    /**
     * @return the absolute paths ('/' separated) of the API jars of the device
     */
    String[] getApis();
}
