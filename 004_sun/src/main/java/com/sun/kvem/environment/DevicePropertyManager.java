package com.sun.kvem.environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * The devices of the toolkit: a device NAME is the module directory NAME (under the system
 * property modules.dir) whose conf/device.properties describes it; its skin images and other
 * resources lie in that conf folder, on the class path of the device's process.
 */
public class DevicePropertyManager {
    private static File descriptor(String deviceName) {
        return new File(new File(new File(System.getProperty("modules.dir", "modules"), deviceName), "conf"),
                "device.properties");
    }

    /**
     * @throws IllegalArgumentException for an unknown device
     */
    public Properties getDeviceProperties(String deviceName) throws IOException {
        File file = descriptor(deviceName);
        if (!file.isFile()) {
            throw new IllegalArgumentException("Unknown device " + deviceName);
        }
        Properties properties = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }

    /**
     * The resource of the device of that name (a skin image, a sound, a font strip), or null.
     */
    public static URL getResource(Properties deviceProperties, String name) {
        return name == null ? null : Thread.currentThread().getContextClassLoader().getResource(name);
    }
}
