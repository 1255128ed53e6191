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
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * Workdir implementation of device manager.
 */
public class WorkdirDeviceManager implements WorkdirDeviceManagerMBean
{
    /** Name of the file inside a device's working directory containing device properties. */
    static final String PROPERTIES_FILE_NAME = "properties.xml";

    private static final Logger logger = Logger.getLogger(WorkdirDeviceManager.class);
 
    /** Server/device manager shutdown latch. */
    private CountDownLatch shutdownLatch;

    /** Map of registration properties for allocated devices. */
    private final Map<Integer, RegistrationData> deviceRegistrationMap;
    /** Map of persisted registration properties for devices. */
    private final Map<Integer, RegistrationData> deviceWorkDirRegistrationMap;

    /** WorkdirHelper */
    private WorkdirHelper workdirHelper;

    /** DeviceManager Listeners */
    private final List<DeviceRegistrationListener> listeners;
    
    /** 
     * Constructor.
     */
    public WorkdirDeviceManager()
    {
        logger.trace("WorkdirDeviceManager() -->");
        deviceRegistrationMap = new HashMap<Integer, RegistrationData>(); 
        // Filled only by loadDeviceRegistrations. Entries stay until the next load, so their ids
        // and names stay reserved even after releaseDeviceId.
        deviceWorkDirRegistrationMap = new HashMap<Integer, RegistrationData>(); 
        listeners = new CopyOnWriteArrayList<DeviceRegistrationListener>();
        
        logger.trace("<-- WorkdirDeviceManager()");
    }
   
    /**
     * Start the workdir device manager on server startup.
     */
    public void start() throws Exception
    {
        // workdirHelper must be set before start. Loading clears both registration maps, so a
        // repeated start drops all live allocations.
        logger.trace("start() -->");

        // create parent workdir if necessary
        workdirHelper.workDirectory().mkdirs();

        // build initial deviceWorkDirRegistrationMap from files in workdir that conform to the required
        // file/folder naming and property definitions. This information is also used to
        // uniquely identify active devices.
        loadDeviceRegistrations();

        logger.trace("<-- start()");
    }

    public void setWorkdirHelper(WorkdirHelper workdirHelper)
    {
        this.workdirHelper = workdirHelper;
    }
    
    public void setShutdownLatch(CountDownLatch shutdownLatch)
    {
        this.shutdownLatch = shutdownLatch;
    }

    // ******* Server Interface *********** //

    /**
     * @see WorkdirDeviceManagerMBean#allocateDeviceId(RegistrationData)
     */
    public synchronized int allocateDeviceId(RegistrationData registrationData)
    {
        logger.trace("allocateDeviceId() -->");
        String deviceName = registrationData.getName();
        // lookup device address with the workdir device identification scheme if possible
        if (registrationData.getProperty("DEVICE_ADDR") != null)
        {
            // Side effect: this renames the caller's registrationData to the constructed or
            // previously used external name, and the clone below carries that name.
            deviceName = lookupWorkDirExternalDevice(registrationData);
        }
        // Only persisted registrations are searched. A match reuses that id together with its
        // stored data.
        int deviceId = lookupWorkDirDevice(deviceName);
		if (deviceId == -1)
		{
			deviceId = getNewDeviceId();
			// Create a new registration data object, with 
			// different persistent info
			RegistrationData persRd = (RegistrationData) registrationData.clone();
			persRd.setId(deviceId);
			File deviceWorkingDirectory = deviceWorkDirectory(persRd.getName());
			deviceRegistrationMap.put(deviceId, persRd);
			deviceWorkingDirectory.mkdirs();
			// Create master properties file
			createPropertyFile(deviceWorkingDirectory, persRd);
            if (logger.isTraceEnabled()) logger.trace("<-- allocateDeviceId() = " + deviceId);
            // Listeners hear only about newly created ids, after the properties file is written.
            // Reuse of a persisted id is not announced.
            for (DeviceRegistrationListener l : listeners) 
            {
                l.deviceRegistered(deviceId);
            }
		}
		else
		{
			// The incoming registrationData is discarded here; the persisted copy becomes the live
			// registration. Its folder is written again, since a release in this session deleted it.
			deviceRegistrationMap.put(deviceId, deviceWorkDirRegistrationMap.get(deviceId));
			File deviceWorkingDirectory = deviceWorkDirectory(deviceId);
			deviceWorkingDirectory.mkdirs();
			createPropertyFile(deviceWorkingDirectory, deviceRegistrationMap.get(deviceId));
		}
        return deviceId;
    }

    /**
     * @see WorkdirDeviceManagerMBean#releaseDeviceId(int)
     */
    public synchronized void releaseDeviceId(int deviceId)
    {
        if (logger.isTraceEnabled()) logger.trace("releaseDeviceId(deviceId = " + deviceId + ") -->");
        // resolve the directory while the registration is still present
        File deviceWorkingDirectory = deviceWorkDirectory(deviceId);
        deviceRegistrationMap.remove(deviceId);
        // This deletes properties.xml with the directory, so the id is not loaded at the next
        // start. Until then it remains in deviceWorkDirRegistrationMap, and getNewDeviceId skips
        // it.
        FileUtils.deleteDir(deviceWorkingDirectory);
        for (DeviceRegistrationListener l : listeners) 
        {
            l.deviceUnregistered(deviceId);
        }
        logger.trace("<-- releaseDeviceId()");
    }

    /**
     * @see WorkdirDeviceManagerMBean#getDeviceRegistrations()
     */
    public synchronized RegistrationData[] getDeviceRegistrations()
    {
        logger.trace("getDeviceRegistrations() -->");
        RegistrationData[] deviceRegData = new RegistrationData[deviceRegistrationMap.size()];
        int idx = 0;
        for (Map.Entry<Integer, RegistrationData> e : deviceRegistrationMap.entrySet())
        {
            // Callers receive clones, not the stored objects. Order follows HashMap iteration and
            // is unspecified.
            deviceRegData[idx++] = (RegistrationData)e.getValue().clone();
        }
        logger.trace("<-- getDeviceRegistrations()");
        return deviceRegData;
    }
    
    /**
     * @see WorkdirDeviceManagerMBean#getDeviceRegistration(int)
     */
    public synchronized RegistrationData getDeviceRegistration(int deviceId)
    {
        if (logger.isTraceEnabled()) logger.trace("getDeviceRegistration(deviceId = " + deviceId + ") -->");
        RegistrationData r = deviceRegistrationMap.get(deviceId);
        logger.trace("<-- getDeviceRegistration()");
        return r != null ? (RegistrationData)r.clone() : null;
    }
    
    /**
     * @see WorkdirDeviceManagerMBean#updateDeviceRegistration(int,RegistrationData)
     */
    public synchronized void updateDeviceRegistration(int deviceId, RegistrationData registrationData)
    {
        if (logger.isTraceEnabled()) logger.trace("updateDeviceRegistration(deviceId = " + deviceId + ", props = " + registrationData + ") -->");
        RegistrationData persRd = (RegistrationData) registrationData.clone();
        persRd.setId(deviceId);
        // The directory comes from the new data's name, not the stored registration, and it is not
        // created here. If it is missing, the write fails and is only logged, while the in-memory
        // update below still stands.
        File deviceWorkingDirectory = deviceWorkDirectory(persRd.getName());
        deviceRegistrationMap.put(deviceId, persRd);
        createPropertyFile(deviceWorkingDirectory, persRd);
        logger.trace("<-- updateDeviceRegistration()");
    }

    /**
     * @see WorkdirDeviceManagerMBean#lookupDeviceId(java.lang.String)
     */
    public synchronized int lookupDeviceId(String symbolicName)
    {
        if (logger.isTraceEnabled()) logger.trace("lookupDeviceId(deviceName = " + symbolicName + ") -->");
        for (Map.Entry<Integer, RegistrationData> e : deviceRegistrationMap.entrySet())
        {
            // symbolicName must be non-null. Only live registrations are searched, unlike
            // lookupWorkDirDevice.
            if (symbolicName.equals(e.getValue().getName()))
            {
                if (logger.isTraceEnabled()) logger.trace("<-- lookupDeviceId() = " + e.getKey());
                return e.getKey();
            }
        }
        logger.trace("<-- lookupDeviceId() = -1");
        return -1;
    }

    /**
     * Lookup a workdir device id from its name
     * @param symbolicName the device name
     * @return the device id found or -1 if symbolicName is not found
     */
    public int lookupWorkDirDevice(String symbolicName)
    {
        // Only persisted registrations loaded at start are searched; the first name match in
        // HashMap order wins.
        for (Map.Entry<Integer, RegistrationData> e : deviceWorkDirRegistrationMap.entrySet())
        {
            if (symbolicName.equals(e.getValue().getName()))
            {
                return e.getKey();
            }
        }
        return -1;
    }

    /**
     * Construct an initial external device name or lookup an existing device name with the same attributes in the workdir.
     * The initial device name is the report name with the lowest integer appended that makes it unique. In order to
     * identify the same external device this function searches for a registered device with the same system name,
     * manual description and device address. If such a device is found its name is returned.
     * 
     * @param rd the RegistrationData for which we search a device name
     * @return the device name to be used for this device. Either the newly constructed or a previously registered name.
     */
    private String lookupWorkDirExternalDevice(final RegistrationData rd)
    {
    	// Construct an initial Device Name.
    	rd.setName(constructDeviceName(rd.getName()));
    	
        final String systemName = (String)rd.getProperty("PRODUCT_UUID");
        final String manualDescription = (String)rd.getProperty("PRODUCT_DESCR");
        final String deviceAddress = (String)rd.getProperty("DEVICE_ADDR");
        
        // check if this device is registered. If yes return device name of reg device
        if (systemName != null && manualDescription != null && deviceAddress != null)
        {
            // Workdir entries are added last, so for an id present in both maps the persisted data
            // is the one compared.
            final Map<Integer, RegistrationData> searchMap = new HashMap<Integer, RegistrationData>();
            searchMap.putAll(deviceRegistrationMap);
            searchMap.putAll(deviceWorkDirRegistrationMap);
            for (Map.Entry<Integer, RegistrationData> e : searchMap.entrySet())
            {
                // All three properties must match. A device lacking any of them always gets the
                // freshly constructed name, which was already set on rd above.
                if (systemName.equals(e.getValue().getProperty("PRODUCT_UUID")) &&
                    manualDescription.equals(e.getValue().getProperty("PRODUCT_DESCR")) &&
                    deviceAddress.equals(e.getValue().getProperty("DEVICE_ADDR")))
                {
                    return e.getValue().getName();
                }
            }
        }
        return rd.getName();
    }
    
    /**
     * Construct a device name from the report name of an external device. The report name is potentially not unique,
     * so the lowest integer, starting at 1, that makes the name unique among registered devices is appended to it.
     * 
     * @param reportName the report name of the external device
     * @return the constructed device name
     */
    private String constructDeviceName(String reportName)
    {
        StringBuilder devName = new StringBuilder(reportName);
        int N = 1;
        do
        {
            // The builder is cut back to reportName before each try. For example, with Phone1 and
            // Phone2 taken, "Phone" yields Phone3. The bare report name is never returned.
            devName.setLength(reportName.length());
            devName.append(N++);
        } while (lookupExternalDeviceId(devName.toString()) != -1);
        return devName.toString();
    }
    
    /**
     * Lookup the device id of a registered external device, given the external device name.
     * 
     * @param symbolicName the symbolic name of the external device
     * @return the id of the registered external device or -1 if none is found
     */
    private int lookupExternalDeviceId(String symbolicName)
    {
        final Map<Integer, RegistrationData> searchMap = new HashMap<Integer, RegistrationData>();
        searchMap.putAll(deviceRegistrationMap);
        searchMap.putAll(deviceWorkDirRegistrationMap);
        for (Map.Entry<Integer, RegistrationData> e : searchMap.entrySet())
        {       
            if (symbolicName.equals(e.getValue().getName()))
            {
                return e.getKey();
            }
        }
        return -1;
    }
    
    /**
     * @see WorkdirDeviceManagerMBean#getDeviceIds(String adapterName)
     */
    public synchronized int[] getDeviceIds(String adapterName)
    {
        List<Integer> deviceIds = new ArrayList<Integer>(deviceRegistrationMap.size());
        for (Map.Entry<Integer, RegistrationData> e : deviceRegistrationMap.entrySet())
        {
            // A null adapterName selects every live device.
            if( adapterName == null || adapterName.equals(e.getValue().getAdapter()))
            {
                deviceIds.add(e.getKey());
            }    
        }
        
        int[] deviceIdsArray = new int[deviceIds.size()];
        int idx = 0;
        for (Integer deviceId : deviceIds)
        {
            deviceIdsArray[idx++] = deviceId;
        }
        return deviceIdsArray;
    }        
    
    /**
     * Return all device ids.
     * @return list of device ids
     */
    public int[] getDeviceIds()
    {
        return getDeviceIds(null);
    }        

    /**
     * @see WorkdirDeviceManagerMBean#getDeviceWorkDirectory(int deviceId)
     */
    public synchronized File getDeviceWorkDirectory(int deviceId)
    {
		if (deviceRegistrationMap.containsKey(deviceId))
		{
			return deviceWorkDirectory(deviceId);
		}
		else
		{
			throw new IllegalArgumentException("Device " + deviceId + 
					" not registered");
		}
    }
    
    /**
     * @see WorkdirDeviceManagerMBean#releaseDirectory()
     */
    public File releaseDirectory()
    {
        return workdirHelper.releaseDirectory();
    }

    /**
     * @see WorkdirDeviceManagerMBean#getReleaseSystemProperty(String key)
     */
    public String getReleaseSystemProperty(String key) {
        // System.getProperty throws NullPointerException for a null key.
        if (key == null) {
            return null; 
        }
        return System.getProperty(key);
    }
        
    /** 
     * Get the working directory using deviceId.
     */
    private File deviceWorkDirectory(int deviceId)
    {
    	if (logger.isTraceEnabled()) logger.trace("deviceWorkDirectory(id = " + deviceId + ")");
        // The id must be live; an unknown id throws NullPointerException here.
        String deviceName = deviceRegistrationMap.get(deviceId).getName();
        return deviceWorkDirectory(deviceName);
    }

    /**
     * Get the working directory for a device name, which must lie inside the workdir.
     */
    private File deviceWorkDirectory(String deviceName)
    {
        File dir = workdirHelper.deviceWorkDirectory(deviceName);
        try
        {
            String base = workdirHelper.workDirectory().getCanonicalPath();
            // The appended separator stops the prefix test from accepting a sibling, for example
            // /tmp/work2 against /tmp/work. A directory that canonicalises to the workdir itself
            // also fails, since it lacks the trailing separator.
            if (!base.endsWith(File.separator))
            {
                base = base + File.separator;
            }
            // Canonical paths resolve ".." and symbolic links, so a name that leads outside the
            // workdir through either is rejected.
            if (!dir.getCanonicalPath().startsWith(base))
            {
                throw new IllegalArgumentException("Invalid device name: " + deviceName);
            }
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Invalid device name: " + deviceName, e);
        }
        return dir;
    }

    /**
     * @see WorkdirDeviceManagerMBean#getWorkDirectory()
     */
    public File getWorkDirectory() {
        return workdirHelper.workDirectory();
    }

    /**
     * Create the properties file to save the state of the device registration.
     * 
     * @param deviceWorkingDir the device working dir
     * @param rd the registration data
     */
    private static void createPropertyFile(File deviceWorkingDir, RegistrationData rd)
    {
        logger.trace("createPropertyFile() -->");
        // A null rd writes nothing.
        if (rd != null)
        {
            try
            {
                XMLEncoder e = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(
                        new File(deviceWorkingDir, PROPERTIES_FILE_NAME))));
                e.writeObject(rd);
                e.close();
            }
            catch (FileNotFoundException ex)
            {
                // Only logged. Callers carry on with the registration in memory even though
                // nothing was persisted.
                logger.debug("File not found", ex);
                ex.printStackTrace();
            }
        }
        logger.trace("<-- createPropertyFile()");
    }

    /**
     * Retrieve the registration properties for a device from the device properties file.
     * @return registration properties, or null if they cannot be read
     */
    private static RegistrationData retrieveDeviceProperty(File deviceWorkingDir)
    {
        logger.trace("retrieveDeviceProperty() -->");
        XMLDecoder d = null;
        try
        {
            // RegistrationData's own class loader resolves the classes named in the XML.
            d = new XMLDecoder(new BufferedInputStream(new FileInputStream(
                    new File(deviceWorkingDir, PROPERTIES_FILE_NAME))), null, null, RegistrationData.class.getClassLoader());
            RegistrationData p = (RegistrationData)d.readObject();
            logger.trace("<-- retrieveDeviceProperty()");
            return  p;
        }
        catch (Exception e)
        {
            // Any failure, including a plain file or a directory without properties.xml, yields
            // null so that loading skips the entry.
            logger.debug("Exception",e);
            e.printStackTrace();
        }
        finally
        {
            if (d != null)
            {
                d.close();
            }
        }
        logger.trace("<-- retrieveDeviceProperty() = null");
        return null;
    }
    
    /** 
     * Load an initial workdir device registration map from the registered device working directories.
     * This method looks for directories with property files within the workdir directory 
     * and assigns the device properties within those sub-directories to the workdir registration map 
     * for each device.
     */
    private void loadDeviceRegistrations()
    {
        logger.trace("loadDeviceRegistrations() -->");
        // listFiles gives no guaranteed order, and that order decides which directory wins a
        // duplicate id below.
        File[] dirs = workdirHelper.workDirectory().listFiles();
        deviceRegistrationMap.clear();
        deviceWorkDirRegistrationMap.clear();
        for (int x=0; x< dirs.length; x++)
        {
        	RegistrationData rd = retrieveDeviceProperty(dirs[x]);
        	if ( rd != null)
			{
                int id = rd.getId();
        		// An entry is kept only if the directory name equals the stored name, the id is
        		// non-negative and the id is not yet taken. The first directory read with a given
        		// id wins.
        		if (dirs[x].getName().equals(rd.getName()) &&
                    id >= 0 &&
                    !deviceWorkDirRegistrationMap.containsKey(id))
                {
                    deviceWorkDirRegistrationMap.put(id, rd);
                }
            }
        }
        logger.trace("<-- loadDeviceRegistrations()");
    }

    private int getNewDeviceId()
    {
        logger.trace("getNewDeviceId() -->");
        // Returns the lowest non-negative id free in both maps; with 0, 1 and 3 taken the result
        // is 2. This relies on the caller holding this object's lock.
        int newId = 0;
        while (deviceRegistrationMap.get(newId) != null || 
               deviceWorkDirRegistrationMap.get(newId) != null)
        	newId++;
       if (logger.isTraceEnabled()) logger.trace("<-- getNewDeviceId() = " + newId);
       return newId;
    }
    
    /**
     * @see WorkdirDeviceManagerMBean#closeDeviceManager()
     */
	public void closeDeviceManager() {
		// setShutdownLatch must have been called first. Each call counts the latch down once.
		shutdownLatch.countDown();
	}

    /**
     * @see WorkdirDeviceManagerMBean#addDeviceRegistrationListener(DeviceRegistrationListener)
     */
    public void addDeviceRegistrationListener(DeviceRegistrationListener listener)
    {
        listeners.add(listener);
    }
    
    /**
     * @see WorkdirDeviceManagerMBean#removeDeviceRegistrationListener(DeviceRegistrationListener)
     */
    public void removeDeviceRegistrationListener(DeviceRegistrationListener listener)
    {
        listeners.remove(listener);
    }
}
