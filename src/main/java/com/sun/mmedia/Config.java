/*
 * Loads MMAPI settings from mmapi.properties in the toolkit's media configuration directory, then
 * adds fixed camera, startup and splash-screen entries that point into that same directory.
 * getInstance creates a single instance on first use, and its constructor fills the static
 * properties table that getProperty reads. getFileAsStream uses none of this state and reads a
 * whole file into memory.
 */
package com.sun.mmedia;

import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Read MMAPI configuration settings from the toolkit configuration file.
 * This class is a singleton.
 */
public class Config {
    private static Config instance;
    private static Properties properties;

    /** Max/Min rates. */
    public static final int MAX_RATE = 800000, MIN_RATE=10000;
    /** Buffer size. */
    public static final int MAX_BUFFER = 255;

    /**
     * Retrieve handle to this class instance.
     * @return the Config object
     */
    public static synchronized Config getInstance() {
        // The method is synchronized, so concurrent first calls cannot build two instances or
        // reload the table twice.
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    private Config() {
        // Loading comes first so that the internal entries set next replace any same-named keys
        // from the file.
        properties = loadProperties();
        initInternalProperties();
    }

    private static void initInternalProperties() {
        properties.setProperty("mmapi.camera.file", getPathPrefix() + "camera.mpg");
        properties.setProperty("mmapi.camera.mime", "video/mpeg");
        properties.setProperty("mmapi.startup.file", getPathPrefix() + "startup.mov");
        properties.setProperty("mmapi.startup.mime","video/mp4");
        properties.setProperty("mmapi.splashscreen.file", getPathPrefix() + "splash.png");
    }

    private static Properties loadProperties() {
        Properties props;
        PropertiesFile propsFile;
        try {
            propsFile = new PropertiesFile(new File(getPathPrefix() + "mmapi.properties"));
        } catch (IOException e) {
            System.out.println("Error: can't load MMAPI configuration file.\n" + e);
            // If the file cannot be opened, an empty table is used, so the internal entries are
            // still set and every other key returns null.
            return new Properties();
        }
        props = propsFile.getProperties();
        return props;
    }

    private static String getPathPrefix() {
        // The prefix ends with a separator, so callers append a bare file name.
        return ToolkitDirs.HOME +
            "toolkit-lib" + File.separator + "emulator" + File.separator + "generic" + File.separator +
            "core" + File.separator + "conf" + File.separator + "media" + File.separator;
    }

    /**
     * Retrieve configuration setting.
     * @param key key name
     * @return value of the property
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * Retrieve as byte[] the content of the file with the specified name.
     * @param name file name
     */
    public static byte[] getFileAsStream(String name) {
        byte[] buffer = new byte[MAX_BUFFER];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int read;
        FileInputStream in = null;
        try {
            in = new FileInputStream(new File(name));
            // read returns -1 at end of file, and each pass copies only the bytes actually read
            // into the 255-byte buffer.
            while ((read = in.read(buffer)) > -1) {
                bos.write(buffer, 0, read);
            }
        } catch (IOException e) {
          // After an I/O error, the bytes read so far are still returned, which may be an empty
          // array.
          e.printStackTrace();
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException e) {}
            }
        }
        return bos.toByteArray();
    }
}
