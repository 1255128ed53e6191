package com.sun.kvem.environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
     * The names of the devices: the modules that have a conf/device.properties.
     */
    public String[] getDeviceList() {
        List<String> devices = new ArrayList<String>();
        String[] modules = new File(System.getProperty("modules.dir", "modules")).list();
        for (int i = 0; modules != null && i < modules.length; i++) {
            if (descriptor(modules[i]).isFile()) {
                devices.add(modules[i]);
            }
        }
        Collections.sort(devices);
        return devices.toArray(new String[devices.size()]);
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
