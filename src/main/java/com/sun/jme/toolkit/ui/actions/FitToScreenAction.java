/*
 * Keeps a per-device boolean toggle in step with a properties file in that device's work
 * directory. start reads the scale.device.skin key and publishes it as the action's selected
 * state, each actionPerformed flips the value in memory, and stop writes it back to the file.
 * setWorkdirHelper and setDeviceName must be called before start or stop, because the file path is
 * built from both.
 */
package com.sun.jme.toolkit.ui.actions;

import com.sun.jme.toolkit.environment.WorkdirHelper;
import com.sun.jme.toolkit.ui.util.LocalizedAction;

import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.Action;

import org.apache.log4j.Logger;

public class FitToScreenAction extends LocalizedAction
{
    private static final String DEVICE_PROPERTIES_FILE = "device.properties";
    private static final String FIT_TO_SCREEN_PROPERTY_NAME = "scale.device.skin";
    private static final Logger LOGGER = Logger.getLogger(FitToScreenAction.class);

    private boolean value;
    private WorkdirHelper workdirHelper;
    private String deviceName;

    public void actionPerformed(ActionEvent e)
    {
        // Only the field changes here; the new value reaches disk when stop runs.
        this.value = !value;
    }

    public void setWorkdirHelper(WorkdirHelper workdirHelper)
    {
        this.workdirHelper = workdirHelper;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public void start() throws Exception
    {
        Properties properties = loadDeviceProperties();
        // Boolean.valueOf returns false for a missing key or any text other than "true" in any
        // letter case, so an absent file or key starts the toggle as false.
        value = properties != null && Boolean.valueOf(properties.getProperty(FIT_TO_SCREEN_PROPERTY_NAME)).booleanValue();
        putValue(Action.SELECTED_KEY, Boolean.valueOf(value));
    }

    public void stop()
    {
        // The file is re-read before writing so that other keys in it are kept; only this one key
        // is replaced.
        Properties properties = loadDeviceProperties();
        if (properties == null)
        {
            return;
        }
        properties.setProperty(FIT_TO_SCREEN_PROPERTY_NAME, Boolean.toString(value));
        storeDeviceProperties(properties);
    }

    private Properties loadDeviceProperties()
    {
        Properties properties = new Properties();
        File file = getDevicePropertiesFile();
        // A missing file yields an empty Properties, so stop later creates the file holding just
        // this key.
        if (file != null && file.canRead())
        {
            BufferedInputStream is = null;
            try
            {
                try
                {
                    is = new BufferedInputStream(new FileInputStream(file));
                    properties.load(is);
                }
                finally
                {
                    if (is != null)
                    {
                        // Closing sits in the inner finally, so a close failure is also caught
                        // below and handled like a read failure.
                        is.close();
                    }
                }
            }
            catch (IOException e)
            {
                // A failed read is logged and null is returned, so start falls back to false
                // and stop leaves the file as it is.
                LOGGER.warn("Couldn't read device properties file " + file, e);
                return null;
            }
        }
        else if (file.exists())
        {
            // An existing but unreadable file still returns the empty Properties.
            LOGGER.warn("Couldn't read device properties file " + file);
        }
        return properties;
    }

    private File getDevicePropertiesFile()
    {
        // The path is the device's work directory plus device.properties.
        return new File(workdirHelper.deviceWorkDirectory(deviceName), DEVICE_PROPERTIES_FILE);
    }

    private void storeDeviceProperties(Properties properties)
    {
        File file = getDevicePropertiesFile();
        if (file != null)
        {
            BufferedOutputStream os = null;
            try
            {
                try
                {
                    os = new BufferedOutputStream(new FileOutputStream(file));
                    properties.store(os, "");
                }
                finally
                {
                    if (os != null)
                    {
                        os.close();
                    }
                }
            }
            catch (IOException e)
            {
                // A write failure is only logged, so the toggled value is not saved.
                LOGGER.warn("Couldn't write user system properties file " + file, e);
            }
        }
    }
}
