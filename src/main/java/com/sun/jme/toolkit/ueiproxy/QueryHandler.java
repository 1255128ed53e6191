package com.sun.jme.toolkit.ueiproxy;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceManager;
import com.sun.jme.toolkit.deviceRegistry.api.RegistrationData;
import com.sun.jme.toolkit.deviceadapter.api.DeviceProperties;

import org.apache.log4j.Logger;

/**
 * Handles the "-Xquery" command that prints the known properties of the
 * managed devices.
 */
public class QueryHandler implements CommandHandler {

    private static final String COMMAND = "-Xquery";

    private static final Logger logger = Logger.getLogger(QueryHandler.class);

    private DeviceManagerConnector deviceManagerConnector;

    /** UEIProxy main, used to get the list of supported commands */
    private Main main;

    /**
     * Sets the devicemanagerconnector
     *
     * @param deviceManagerConnector connector to communicate with the device manager
     */
    public void setDeviceManagerConnector(DeviceManagerConnector deviceManagerConnector) {
        this.deviceManagerConnector = deviceManagerConnector;
    }

    /**
     * Set the UEIProxy main
     *
     * @param main the UEIProxy main
     */
    public void setUEIProxyMain(Main main) {
        this.main = main;
    }

    /**
     * Process the -Xquery command. When no device is specified, prints the
     * list of supported devices first; then prints the property list of all
     * configured devices.
     *
     * @param command the device name, or null
     * @param commands the list of commands passed to UEIProxy
     * @param propertyFile the property file
     * @param options how applications run (unused)
     */
    public void processCommand(final String command, String[] commands,
                               String propertyFile, RunOptions options)
                               throws UeiProxyException {
        final DeviceManager deviceManager =
            deviceManagerConnector.getDeviceManager();

        RegistrationData[] deviceRegistrations;
		if (command == null) {
            System.out.println("# List of supported devices");
            System.out.print("device.list: ");
            deviceRegistrations = deviceManager.getDeviceRegistrations();
            // The first name is printed without a separator and the rest are prefixed with a
            // comma, giving "a,b,c". With no registrations the line ends as "device.list: " with
            // nothing after it.
            if (deviceRegistrations.length > 0) {
                System.out.print(deviceRegistrations[0].getName());
                for (int i = 1; i < deviceRegistrations.length; i++){
                    System.out.print(",");
                    System.out.print(deviceRegistrations[i].getName());
                }
            }
            System.out.println();

            System.out.println("uei.version: 1.0.1");

			final String commaList =
                    UEIPropertiesHelper.list2String(main.getSupportedCommands());
			System.out.println("uei.arguments: " + commaList);
        } else {
            //Grab the device registration directly
            RegistrationData deviceRegistration =
                deviceManager.getDeviceRegistration(deviceManager.lookupDeviceId(command));
            deviceRegistrations = new RegistrationData[] { deviceRegistration };
        }

        // The devices chosen above: all of them, or the one named.
        int[] deviceIds = new int[deviceRegistrations.length];
        for (int i = 0; i < deviceIds.length; i++) {
            deviceIds[i] = deviceRegistrations[i].getId();
        }
        for (int i = 0; i < deviceIds.length; i++) {
            String deviceName = deviceManager.getDeviceRegistration(deviceIds[i]).getName();

            // Each device's block is built in its own buffer and printed with a single call once
            // all its lines are collected.
            StringBuffer sb = new StringBuffer();

            // The leading newline puts a blank line between device blocks and after the header
            // lines above.
            sb.append("\n");
            sb.append("# Properties for device ");
            sb.append(deviceName);
            sb.append("\n");

            // A failure for one device is caught here, so its header and the error text are still
            // printed and the loop goes on to the remaining devices.
            try {
                DeviceProperties props = deviceManagerConnector.getDeviceProperties(deviceIds[i]);

                putPropertyLine(sb, deviceName, "descriptor", props.getDescription());
                putPropertyLine(sb, deviceName, "version.configuration", props.getConfiguration());
                putPropertyLine(sb, deviceName, "version.profile", props.getProfile());
                putPropertyLine(sb, deviceName, "screen.width", props.getScreenWidth());
                putPropertyLine(sb, deviceName, "screen.height", props.getScreenHeight());
                putPropertyLine(sb, deviceName, "screen.isColor", props.isColor());
                putPropertyLine(sb, deviceName, "screen.isTouch", props.isTouch());
                putPropertyLine(sb, deviceName, "screen.bitDepth", props.getBitDepth());

                String value = props.getSecurityDomains();
                // Security domains are skipped when empty as well as when null, while
                // putPropertyLine skips only null values.
                if (value != null && value.length() > 0) {
                    putPropertyLine(sb, deviceName, "security.domains", value);
                }

				String commaList =
                        UEIPropertiesHelper.array2String(props.getArguments());
                putPropertyLine(sb, deviceName, "uei.arguments", commaList);

                // A device without API jars has no boot class path, and no lines for it.
                commaList = props.getBootClassPath() == null ? null
                    : UEIPropertiesHelper.array2String(props.getBootClassPath());
                // The same boot class path list is written under both keys.
                putPropertyLine(sb, deviceName, "bootclasspath", commaList);
                putPropertyLine(sb, deviceName, "apis", commaList);
            } catch (Exception e) {
                sb.append("Cannot obtain device properties: ");
                sb.append(e.getMessage());
                logger.error("Cannot obtain device properties", e);
            }
            System.out.print(sb.toString());
        }
    }

    /**
	 * Returns the command associated with this CommandHandler
	 * 
	 */
    public String getCommand() {
        logger.trace("getCommand() -->");
        logger.trace("<-- getCommand() = " + COMMAND);
		return COMMAND;
	}

	/**
	 * Returns the command description associated with this CommandHandler
         *
         */
    public String getCommandDescription() {
		logger.trace("getCommandDescription() -->");
        logger.trace("<-- getCommandDescription()");
		return "-Xquery            Print device information";
	}
    
    
    /**
     * Put a property name/value pair into the string buffer as part of the
     * list of properties. Null values are skipped.
     *
     * @param sb the string buffer
     * @param deviceName the device name
     * @param key property key
     * @param value property value
     */
    private void putPropertyLine(StringBuffer sb, String deviceName,
                                 String key, String value) {
        // Only null is skipped. An empty string still produces a line such as "name.key: ".
        if (value != null) {
            sb.append(deviceName);
            sb.append(".");
            sb.append(key);
            sb.append(": ");
            sb.append(value);
            sb.append("\n");
        }
    }
    

    /**
     * Returning false lets -Xquery run with no device name, which is the case where command is
     * null and the device list is printed.
     */
    public boolean requiresDeviceName() {
        return false;
    }

    public int describeExamples(int i, StringBuilder sb) {
        return i;
    }

	public boolean addSupportedCommand(String Command) {
		// This is a prefix match, so any argument beginning with "-Xquery" is claimed by this
		// handler.
		boolean deviceNameCommand = Command.startsWith(COMMAND);
        return deviceNameCommand;
	}
}
