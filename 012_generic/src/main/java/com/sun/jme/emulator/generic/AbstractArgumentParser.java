/*
 * Base for emulator argument parsers: the setters store the argument list, syntax and id holder,
 * and create() runs startup in order. It hands the arguments to the subclass's processArguments,
 * loads the properties of the device named by the "device" system property, publishes them, then
 * gives getDeviceId() to the holder. setArguments and setDeviceIdHolder must be called before
 * create().
 */
package com.sun.jme.emulator.generic;

import com.sun.jme.toolkit.deviceRegistry.client.DeviceIdHolder;
import com.sun.kvem.Device;
import com.sun.kvem.environment.DevicePropertyManager;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public abstract class AbstractArgumentParser implements ArgumentsParser {

    protected String syntax;
    protected List<String> arguments;
    // receives the device id once the arguments have been processed
    protected DeviceIdHolder deviceIdHolder;

    public void setArguments(List<String> args) {
        this.arguments = args;
    }

    public void setSyntax(String syntax) {
        this.syntax = syntax;
    }

    public void setDeviceIdHolder(DeviceIdHolder deviceIdHolder) {
        this.deviceIdHolder = deviceIdHolder;
    }

    public String emulatorSyntax() {
        return syntax;
    }

    public void create()
            throws Exception {
        String[] argArray = new String[arguments.size()];
        processArguments(arguments.toArray(argArray));
        // Throws IllegalArgumentException if "device" is unset, so the holder never receives an
        // id.
        processDeviceProperties();
        deviceIdHolder.setDeviceId(getDeviceId());
    }

    public void processDeviceProperties() throws IOException {
        // Publish the device properties as system properties
        Properties p = new Properties();
        p.putAll(new DevicePropertyManager().getDeviceProperties(device()));
        // The same Properties object goes to both the system properties and Device.
        System.getProperties().putAll(p);

        Device.setProperties(p);
    }

    private static String device() {
        String device = System.getProperty("device");
        if (device == null) {
            throw new IllegalArgumentException("Required system property " +
                    "'device' was not set!");
        }
        return device;
    }
}
