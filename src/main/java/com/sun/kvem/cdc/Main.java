package com.sun.kvem.cdc;

import com.sun.jme.toolkit.bootstrap.Container;

import java.io.File;

/**
 * The CDC emulator: runs an application on the CDC device named by -Xdevice:NAME. It is the
 * container with the module cdc-main, whose arguments parser turns the arguments (class path,
 * debugger options, main class and the application's arguments) into the command line of the
 * device's VM; the process ends with the VM and its exit code.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        String device = "CdcDevice";
        for (String arg : args) {
            if (arg.startsWith("-Xdevice:")) {
                device = arg.substring("-Xdevice:".length());
            }
        }
        String home = System.getProperty("toolkit.home", ".");
        System.setProperty("device", device);
        System.setProperty("device.name", device);
        setDefault("modules.dir", new File(home, "modules").getPath());
        setDefault("log4j.configuration", new File(home, "conf/log4j.properties").toURI().toString());
        setDefault("process", "cdc-main");
        Container.main(args);
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }
}
