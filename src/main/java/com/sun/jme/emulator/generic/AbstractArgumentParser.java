package com.sun.jme.emulator.generic;

import com.sun.kvem.Device;
import com.sun.kvem.environment.DevicePropertyManager;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A very simplistic argument parser
 *
 * This class loads the properties of the selected device
 *  and then sets them and the id on the device.
 *
 **/
public abstract class AbstractArgumentParser implements ArgumentsParser {
    protected String syntax;
    protected List<String> arguments;
    protected AtomicInteger deviceIdHolder;
    protected XdeviceidArgumentProcessor xdeviceidArgumentProcessor;

    /**
     * Store the arguments list
     * @param arguments The list of arguments to process
     */
    public void setArguments(List<String> arguments) {
        this.arguments = arguments;
    }

    public void setXdeviceidArgumentProcessor(XdeviceidArgumentProcessor xdeviceidArgumentProcessor) {
        this.xdeviceidArgumentProcessor = xdeviceidArgumentProcessor;
    }

    public void setSyntax(String syntax) {
        this.syntax = syntax;
    }

    /**
     * Store away the deviceId holder.
     * @param deviceIdHolder deviceIdHolder
     */
    public void setDeviceIdHolder(AtomicInteger deviceIdHolder) {
        this.deviceIdHolder = deviceIdHolder;
    }

    /**
     * Returns the emulator syntax for the device
     * @return The emulation syntax
     */
    @Override
    public String emulatorSyntax() {
        return syntax;
    }

    /**
     * Processes the stored arguments, loads the device properties
     * and stores the resulting device id in the id holder.
     * @throws Exception if processing the arguments or properties fails
     */
    public void create() throws Exception {
        // setArguments must have been called first. Sizing the array to the list lets toArray fill
        // it in place.
        String[] args = new String[arguments.size()];
        processArguments(arguments.toArray(args));

        // This reads the 'device' system property, so it must be set by this point.
        processDeviceProperties();

        // The id is stored only after both steps succeed; an exception in either leaves the holder
        // unchanged.
        deviceIdHolder.set(getDeviceId());
    }

    /**
     * Process any device properties. Load the properties of the
     * selected device and assign them to the system and the device
     * @throws IOException I/O Exception
     */
    @Override
    public void processDeviceProperties() throws IOException {
        Properties props = new Properties();
        DevicePropertyManager deviceproperties = new DevicePropertyManager();
        props.putAll(deviceproperties.getDeviceProperties(device()));
        // Device values overwrite system properties that have the same keys.
        System.getProperties().putAll(props);
        Device.setProperties(props);
    }

    private static String device() {
        String device = System.getProperty("device");

        // This fails before any properties are loaded, so neither the system nor the device
        // properties change.
        if ( device == null ) {
            throw new IllegalArgumentException("Required system property 'device' was not set!");
        }

        return device;
    }
}
