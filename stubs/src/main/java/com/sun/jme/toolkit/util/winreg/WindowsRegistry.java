package com.sun.jme.toolkit.util.winreg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stand-in (stubs/) for the native Windows registry access, which this machine does not have:
 * the keys and their string values are kept in a properties file, named by the system property
 * windows.registry (the start scripts set it), one entry "ROOT\KEY\NAME=VALUE" a value. A
 * missing key or value, or no such file, fails with NativeException.
 */
public class WindowsRegistry {
    private static final WindowsRegistry INSTANCE = new WindowsRegistry();

    public static WindowsRegistry getInstance() {
        return INSTANCE;
    }

    private static File store() throws NativeException {
        String name = System.getProperty("windows.registry");
        if (name == null) {
            throw new NativeException("No Windows registry");
        }
        return new File(name);
    }

    private static synchronized Properties load() throws NativeException {
        Properties values = new Properties();
        File store = store();
        if (store.isFile()) {
            try (InputStream in = new FileInputStream(store)) {
                values.load(in);
            } catch (IOException e) {
                throw new NativeException("Cannot read the registry " + store + ": " + e.getMessage());
            }
        }
        return values;
    }

    public boolean keyExists(int root, String path) throws NativeException {
        for (Object key : load().keySet()) {
            if (((String) key).startsWith(root + "\\" + path + "\\")) {
                return true;
            }
        }
        return false;
    }

    public String getStringValue(int root, String path, String name) throws NativeException {
        String value = load().getProperty(root + "\\" + path + "\\" + name);
        if (value == null) {
            throw new NativeException("No registry value " + path + "\\" + name);
        }
        return value;
    }

    public synchronized void setStringValue(int root, String path, String name, String value) throws NativeException {
        Properties values = load();
        values.setProperty(root + "\\" + path + "\\" + name, value);
        try (OutputStream out = new FileOutputStream(store())) {
            values.store(out, null);
        } catch (IOException e) {
            throw new NativeException("Cannot write the registry " + store() + ": " + e.getMessage());
        }
    }
}
