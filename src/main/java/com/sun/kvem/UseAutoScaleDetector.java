/*
 * Reads the flag scale.device.skin from device.properties in the device's work directory, which
 * the work-directory helper supplies, and reports whether the flag is true. Both setters must be
 * called before useAutoScale, which reads the file again on every call.
 */
package com.sun.kvem;

import com.sun.jme.toolkit.environment.WorkdirHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Tells whether the user chose to fit the device window to the screen: the property
 * scale.device.skin of device.properties in the device's folder.
 */
public class UseAutoScaleDetector {
    private WorkdirHelper workdirHelper;
    private String deviceName;

    public void setWorkdirHelper(WorkdirHelper workdirHelper) {
        this.workdirHelper = workdirHelper;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean useAutoScale() {
        File file = new File(workdirHelper.deviceWorkDirectory(deviceName), "device.properties");
        Properties properties = new Properties();
        try {
            InputStream in = new FileInputStream(file);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A missing or unreadable file counts as no auto-scaling.
            return false;
        }
        // parseBoolean ignores case and gives false for a missing key or for any text other than
        // "true".
        return Boolean.parseBoolean(properties.getProperty("scale.device.skin"));
    }
}
