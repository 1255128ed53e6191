/*
 * Holds one access point's settings as plain fields whose getters and setters store and return
 * values unchanged, plus copy, which overwrites every field from another instance. A new instance
 * starts with subscriber -1, UNKNOWN bearer and network, the DISCONNECTED interface, and every
 * other field zero, false or null. Java serialization writes every field except the interface.
 * That field comes back null, not DISCONNECTED, because field initializers do not run on
 * deserialization.
 */
package com.sun.jme.toolkit.ui.accesspoint.api;

import java.io.Serializable;

/**
 * An access point of the device's networks: its name, bearer, network, state and HTTP proxy. The
 * network interface it is joined to is no part of its stored form.
 */
public class AccessPoint implements Serializable {
    /**
     * Held fixed so stored forms still load after compatible changes such as an added field;
     * changing it makes earlier stored forms fail to load.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private int subscriberId = -1;
    private String name;
    private int priority;
    private String serviceType;
    /**
     * UNKNOWN rather than null, so a new instance has a bearer and a network type to show; the
     * setters still accept null.
     */
    private BearerType bearerType = BearerType.UNKNOWN;
    private NetworkType networkType = NetworkType.UNKNOWN;
    private boolean available;
    private boolean connected;
    private boolean isDefault;
    private transient NetworkInterfaceSelector networkInterface = NetworkInterfaceSelector.DISCONNECTED;
    private String httpProxy;
    private String httpsProxy;
    private boolean useHttpProxyAuth;
    private String httpProxyUserName;
    private String httpProxyPassword;
    private int wifiStrength;
    private String wifiSSID;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the subscriber (SIM) it belongs to, or -1 when all share it
     */
    public int getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(int subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public BearerType getBearerType() {
        return bearerType;
    }

    public void setBearerType(BearerType bearerType) {
        this.bearerType = bearerType;
    }

    public NetworkType getNetworkType() {
        return networkType;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * Both writable checks return true whatever the state, so on this class both flags can be
     * written freely.
     */
    public boolean isAvailableWritable() {
        return true;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnectedWritable() {
        return true;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public NetworkInterfaceSelector getNetworkInterface() {
        return networkInterface;
    }

    public void setNetworkInterface(NetworkInterfaceSelector networkInterface) {
        this.networkInterface = networkInterface;
    }

    public String getHttpProxy() {
        return httpProxy;
    }

    public void setHttpProxy(String httpProxy) {
        this.httpProxy = httpProxy;
    }

    public String getHttpsProxy() {
        return httpsProxy;
    }

    public void setHttpsProxy(String httpsProxy) {
        this.httpsProxy = httpsProxy;
    }

    public boolean isUseHttpProxyAuth() {
        return useHttpProxyAuth;
    }

    public void setUseHttpProxyAuth(boolean useHttpProxyAuth) {
        this.useHttpProxyAuth = useHttpProxyAuth;
    }

    public String getHttpProxyUserName() {
        return httpProxyUserName;
    }

    public void setHttpProxyUserName(String httpProxyUserName) {
        this.httpProxyUserName = httpProxyUserName;
    }

    public String getHttpProxyPassword() {
        return httpProxyPassword;
    }

    public void setHttpProxyPassword(String httpProxyPassword) {
        this.httpProxyPassword = httpProxyPassword;
    }

    /**
     * @return the password as the device uses it (it is kept as it was given)
     */
    public String getDecodedHttpProxyPassword() {
        // Reads the same field as getHttpProxyPassword, so setHttpProxyPassword changes what both
        // return.
        return httpProxyPassword;
    }

    public int getWifiStrength() {
        return wifiStrength;
    }

    public void setWifiStrength(int wifiStrength) {
        this.wifiStrength = wifiStrength;
    }

    public String getWifiSSID() {
        return wifiSSID;
    }

    public void setWifiSSID(String wifiSSID) {
        this.wifiSSID = wifiSSID;
    }

    /**
     * Takes every value of the other access point, field by field (no setter runs).
     */
    public void copy(AccessPoint other) {
        // other must not be null: the first read throws NullPointerException before any field
        // changes. Each of the eighteen fields is assigned by reference, so strings and enums are
        // shared. A field added to the class must be added here too, or copies keep their old
        // value.
        id = other.id;
        subscriberId = other.subscriberId;
        name = other.name;
        priority = other.priority;
        serviceType = other.serviceType;
        bearerType = other.bearerType;
        networkType = other.networkType;
        available = other.available;
        connected = other.connected;
        isDefault = other.isDefault;
        // The transient interface is copied as well, so a copy made in memory keeps it, though a
        // serialized one would lose it.
        networkInterface = other.networkInterface;
        httpProxy = other.httpProxy;
        httpsProxy = other.httpsProxy;
        useHttpProxyAuth = other.useHttpProxyAuth;
        httpProxyUserName = other.httpProxyUserName;
        httpProxyPassword = other.httpProxyPassword;
        wifiStrength = other.wifiStrength;
        wifiSSID = other.wifiSSID;
    }
}
