package com.sun.jme.toolkit.deviceRegistry.rmi;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceRegistrationListener;
import com.sun.jme.toolkit.deviceRegistry.api.RegistrationData;
import com.sun.jme.toolkit.environment.WorkdirHelper;
import com.sun.jme.toolkit.util.io.FileUtils;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Device manager which uses the work directory as the persistence.
 * Each registered device has its own numbered directory holding its
 * registration data. Device IDs are only reused after they are released.
 */
public class WorkdirDeviceManager implements WorkdirDeviceManagerMBean {
    
    /** Name of the file to store device properties on hard disk. */
    static final String PROPERTIES_FILE_NAME = "properties.xml";

    private final static Logger logger =
            Logger.getLogger(WorkdirDeviceManager.class);
    
    /**
     * Map of devices IDs to their data.
     * The entry is removed if the device is unregistered.
     */
    private final Map<Integer, RegistrationData> deviceRegistrationMap;
    
    /** Helper that locates the work directories. */
    private WorkdirHelper workdirHelper;

    /**
     * Copy-on-write list, so adding or removing listeners needs no lock, and each notification
     * loop sees a fixed snapshot.
     */
    private final List<DeviceRegistrationListener> listeners;

    /** Constructs a workdir-based device manager. */
    public WorkdirDeviceManager() {
        logger.trace("WorkdirDeviceManager() -->");
        
        deviceRegistrationMap = new HashMap<Integer, RegistrationData>();
        listeners =
                new CopyOnWriteArrayList<DeviceRegistrationListener>();

        logger.trace("<-- WorkdirDeviceManager()");
    }

    /**
     * setWorkdirHelper must be called first. The work directory is created before loading so there
     * is a directory to list.
     */
    public void start() throws Exception {
        logger.trace("start() -->");
        
        workdirHelper.workDirectory().mkdirs();
        
        // Load already installed device list
        loadDeviceRegistrations();
        
        logger.trace("<-- start()");
    }
    
    /**
     * Sets the workdir helper instance.
     * @param workdirHelper the workdir helper instance
     */
    public void setWorkdirHelper(final WorkdirHelper workdirHelper) {
        this.workdirHelper = workdirHelper;
    }
    
    public synchronized int allocateDeviceId(
            final RegistrationData deviceData) {

        logger.trace("allocateDeviceId() -->");
        
        // The id goes into the map before anything else, so a later allocation cannot hand out the
        // same id.
        final int deviceId = getNewDeviceId();
        deviceRegistrationMap.put(deviceId, deviceData);

        final File deviceDir = deviceWorkDirectory(deviceId);
        deviceDir.mkdirs();
        
        // With null deviceData no file is written; after a restart such a device loads with null
        // data.
        createPropertyFile(deviceDir, deviceData);

        if (logger.isTraceEnabled()) {
            logger.trace("<-- allocateDeviceId() = " + deviceId);
        }

        // Notify listeners
        for (DeviceRegistrationListener listener : listeners) {
            // Listeners are called only after the directory and property file exist, and while
            // this object's lock is held.
            listener.deviceRegistered(deviceId);
        }
        
        return deviceId;
    }

    public synchronized void releaseDeviceId(final int deviceId) {
        if (logger.isTraceEnabled()) {
            logger.trace("releaseDeviceId(deviceId = " + deviceId + ") -->");
        }
        
        // An id that is not registered is still handled: its directory is deleted and listeners
        // are notified.
        deviceRegistrationMap.remove(deviceId);
        
        // Remove directory for released device
        FileUtils.deleteDir(deviceWorkDirectory(deviceId));

        // Notify listeners
        for (DeviceRegistrationListener listener : listeners) {
            listener.deviceUnregistered(deviceId);
        }

        logger.trace("<-- releaseDeviceId()");
    }

    public synchronized RegistrationData[] getDeviceRegistrations() {
        logger.trace("getDeviceRegistrations() -->");
        
        final Collection<RegistrationData> devices =
                deviceRegistrationMap.values();
        
        logger.trace("<-- getDeviceRegistrations()");
        
        // Returns a new array in HashMap order, which is not defined. It may contain null for
        // devices whose file could not be read.
        return devices.toArray(new RegistrationData[devices.size()]);
    }

    public synchronized RegistrationData getDeviceRegistration(
            final int deviceId) {

        if (logger.isTraceEnabled()) {
            logger.trace("getDeviceRegistration(deviceId = " + deviceId + ") -->");
        }

        final RegistrationData data = deviceRegistrationMap.get(deviceId);
        
        logger.trace("<-- getDeviceRegistration()");
        
        return data;
    }

    public synchronized int lookupDeviceId(final String deviceName) {
        
        if (logger.isTraceEnabled()) {
            logger.trace("lookupDeviceId(deviceName = " + deviceName + ") -->");
        }
        
        for (Map.Entry<Integer, RegistrationData> e
                : deviceRegistrationMap.entrySet()) {
            
            final RegistrationData data = e.getValue();

            // deviceName must not be null. The first match in map order wins, and -1 means no
            // match.
            if ((data != null) && deviceName.equals(data.getName())) {
                if (logger.isTraceEnabled()) {
                    logger.trace("<-- lookupDeviceId() = " + e.getKey());
                }
                return e.getKey();
            }
        }

        logger.trace("<-- lookupDeviceId() = -1");
        return -1;
    }

    public synchronized int[] getDeviceIds(final String adapterId) {
        // Number of devices that match adapterId filter
        int n = 0;
        
        final List<Integer> devices = new ArrayList<Integer>(deviceRegistrationMap.size());
        
        for (Map.Entry<Integer, RegistrationData> e
                : deviceRegistrationMap.entrySet()) {
            
            final RegistrationData data = e.getValue();

            // A null adapterId disables the filter, so every registered id is returned.
            if ((adapterId != null) && ((data == null) || !adapterId.equals(data.getAdapter()))) {
                // not matching
                continue;
            }
            devices.add(e.getKey());
            n++;
        }

        // n equals devices.size() here; the boxed ids are copied into a plain int array.
        final int[] ids = new int[n];
        
        n = 0;
        for (int id : devices) {
            ids[n++] = id;
        }

        return ids;
    }

    /**
     * Not synchronized itself, but the overload it delegates to is.
     */
    public int[] getDeviceIds() {
        return getDeviceIds(null);
    }
    
    public synchronized File getDeviceWorkDirectory(final int deviceId) {
        // Only registered ids are accepted here. The private deviceWorkDirectory skips this check
        // so that allocate and release can use it.
        if (!deviceRegistrationMap.containsKey(deviceId)) {
            throw new IllegalArgumentException("Device " + deviceId + " not"
                    + " registered");
        }
        
        return deviceWorkDirectory(deviceId);
    }
    
    /**
     * Gets the device work directory.
     *
     * @param id the id of the device whose directory must be returned
     * @return the device work directory
     */
    private File deviceWorkDirectory(final int id) {
        if (logger.isTraceEnabled()) {
            logger.trace("deviceWorkDirectory(id = " + id + ")");
        }

        // The directory is named by the decimal id, e.g. id 3 gives "3", which
        // loadDeviceRegistrations parses back.
        return workdirHelper.deviceWorkDirectory(String.valueOf(id));
    }

    /**
     * Creates the property file for a given device.
     * @param deviceDir the directory of the device
     * @param deviceData the instance of <code>RegistrationData</code>
     * that represents the properties of the device
     */
    private static void createPropertyFile(final File deviceDir,
                                           final RegistrationData deviceData) {

        logger.trace("createPropertyFile() -->");
        
        if (null != deviceData) {
            try {
                // Only FileNotFoundException is caught; in that case the device stays registered
                // in memory with no file on disk.
                final XMLEncoder encoder = new XMLEncoder(
                        new BufferedOutputStream(
                                new FileOutputStream(
                                        new File(deviceDir, PROPERTIES_FILE_NAME))));
                encoder.writeObject(deviceData);
                encoder.close();
            } catch (FileNotFoundException e) {
                logger.debug("File not found", e);
                e.printStackTrace();
            }
        }
        
        logger.trace("<-- createPropertyFile()");
    }
    
    /**
     * Retrieves device property.
     * @param deviceDir the directory of the device
     * @return the instance of <code>RegistrationData</code>
     * that represents the properties of the device, or null on failure
     */
    private static RegistrationData retrieveDeviceProperty(
            final File deviceDir) {

        logger.trace("retrieveDeviceProperty() -->");
        
        try {
            final XMLDecoder decoder = new XMLDecoder(
                    new BufferedInputStream(
                            new FileInputStream(new File(deviceDir, PROPERTIES_FILE_NAME))),
                    null, null, RegistrationData.class.getClassLoader());
            try {
                final RegistrationData data = (RegistrationData) decoder.readObject();
                logger.trace("<-- retrieveDeviceProperty()");
                return data;
            } finally {
                decoder.close();
            }
        } catch (Exception e) {
            logger.debug("Exception", e);
            e.printStackTrace();
        }
        
        logger.trace("<-- retrieveDeviceProperty() = null");
        return null;
    }
    
    /**
     * Loads the registered devices from the numbered directories
     * in the work directory.
     */
    private void loadDeviceRegistrations() {
        logger.trace("loadDeviceRegistrations() -->");

        final File[] deviceDirs = workdirHelper.workDirectory().listFiles();
        // Clearing first means the disk contents replace what is in memory rather than being
        // merged into it.
        deviceRegistrationMap.clear();

        for (int i = 0; i < deviceDirs.length; i++) {
            final String name = deviceDirs[i].getName();
            try {
                // Every entry name is tried, files as well as directories. "7" loads as id 7,
                // while "-1" and "tmp" are skipped.
                final int id = Integer.parseInt(name);
                if (id < 0) {
                    continue;
                }

                final RegistrationData data =
                        retrieveDeviceProperty(deviceDirs[i]);
                // An entry whose file cannot be read is still stored (with null data), so its id
                // stays reserved.
                deviceRegistrationMap.put(id, data);

            } catch (NumberFormatException e) {
                // Thrown for any non-numeric directory names
                // do nothing.
            }
        }

        logger.trace("<-- loadDeviceRegistrations()");
    }
    
    /**
     * Returns the lowest device ID that is not registered.
     *
     * @return new device ID
     */
    private int getNewDeviceId() {
        logger.trace("getNewDeviceId() -->");
        
        // Lowest free id starting from 0, e.g. with 0, 1 and 3 registered this returns 2. Released
        // ids are therefore reused.
        int deviceId = 0;
        while (deviceRegistrationMap.containsKey(deviceId)) {
            deviceId++;
        }

        if (logger.isTraceEnabled()) {
            logger.trace("<-- getNewDeviceId() = " + deviceId);
        }

        return deviceId;
    }

    public void addDeviceRegistrationListener(
            DeviceRegistrationListener listener) {

        listeners.add(listener);
    }

    public void removeDeviceRegistrationListener(
            DeviceRegistrationListener listener) {

        listeners.remove(listener);
    }
}
