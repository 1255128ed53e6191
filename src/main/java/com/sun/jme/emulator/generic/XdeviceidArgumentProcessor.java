package com.sun.jme.emulator.generic;

/**
 * Takes the emulator's device options: -Xdevice:NAME (the device is chosen by the process that
 * starts the emulator) and -Xdeviceid:ID, the id the device manager gave the device.
 */
public class XdeviceidArgumentProcessor {
    private int deviceId;

    /**
     * @return the index after the argument when it was a device option, else index
     */
    public int process(String[] args, int index) {
        if (args[index].startsWith("-Xdeviceid:")) {
            deviceId = Integer.parseInt(args[index].substring("-Xdeviceid:".length()).trim());
            return index + 1;
        }
        if (args[index].equals("-Xdevice") || args[index].startsWith("-Xdevice:")) {
            return index + 1;
        }
        return index;
    }

    public int getDeviceId() {
        return deviceId;
    }
}
