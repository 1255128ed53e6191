package com.sun.jme.toolkit.deviceRegistry.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What the device manager keeps of one device: its id, name, the adapter that serves it and
 * named properties (for example DEVICE_ADDR). A Java bean, so that it is written to and read
 * from the device's properties.xml.
 */
public class RegistrationData implements Serializable, Cloneable {
    private int id = -1;
    private String name;
    private String adapter;
    private HashMap<String, Object> properties = new HashMap<String, Object>();

    public RegistrationData() {
    }

    public RegistrationData(String name, String adapter) {
        this.name = name;
        this.adapter = adapter;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAdapter() {
        return adapter;
    }

    public void setAdapter(String adapter) {
        this.adapter = adapter;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = new HashMap<String, Object>(properties);
    }

    /**
     * A copy with its own property map.
     */
    @Override
    public Object clone() {
        try {
            RegistrationData copy = (RegistrationData) super.clone();
            copy.properties = new HashMap<String, Object>(properties);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Registrations are the same device when their ids are.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof RegistrationData && ((RegistrationData) other).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "RegistrationData[id=" + id + ",name=" + name + ",adapter=" + adapter
                + ",properties=" + properties + "]";
    }
}
