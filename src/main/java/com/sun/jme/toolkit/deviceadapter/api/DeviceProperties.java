package com.sun.jme.toolkit.deviceadapter.api;

/**
 * What a device adapter tells of one of its devices. Flags are text ("true"/"false"), and null
 * where the device does not say.
 */
public interface DeviceProperties extends java.io.Serializable {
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
     * @return whether the device installs applications from file: URLs of this host
     */
    boolean getSupportFileProtocol();

    /**
     * @return the absolute paths ('/' separated) of the API jars of the device
     */
    String[] getApis();

    /** Sets the absolute paths of the API jars. */
    void setApisAsArray(String[] apis);

    /** @return the names or paths of the boot class path's jars */
    String[] getBootClassPath();

    void setBootClassPathAsArray(String[] bootClassPath);

    /** @return the name of the device's skin */
    String getSkin();
}
