package com.sun.jme.toolkit.deviceadapter.genericemulator;

/**
 * What the emulator adapter needs of a device class: the command line that starts an emulator and
 * its placeholders, the time the emulator has to register, and the set-up of a new device.
 */
public interface DeviceClassAdapter {
    /** @return "NAME=path,..." placeholders %NAME%, %NAME_FS%, %NAME_BS% of the command line */
    String getCommandLineFileProperties();

    /** @return "NAME=text,..." placeholders %NAME% of the command line */
    String getCommandLineStringProperties();

    String getCommandLine();

    /** @return milliseconds the emulator has to register */
    int getConnectTimeout();

    /** Sets up the work directory of a newly allocated device. */
    void init(int deviceId);
}
