package com.sun.jme.toolkit.deviceadapter.genericemulator;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceManager;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceRegistrationManager;
import com.sun.jme.toolkit.deviceRegistry.api.RegistrationData;
import com.sun.jme.toolkit.deviceadapter.api.AcceptParents;
import com.sun.jme.toolkit.deviceadapter.api.ConnectionListener;
import com.sun.jme.toolkit.deviceadapter.api.CustomDevicePropertiesUtils;
import com.sun.jme.toolkit.deviceadapter.api.DeviceAdapter;
import com.sun.jme.toolkit.deviceadapter.api.DeviceNotAvailableException;
import com.sun.jme.toolkit.deviceadapter.api.DeviceProperties;
import com.sun.jme.toolkit.environment.WorkdirHelper;
import com.sun.jme.toolkit.remoting.client.api.DeviceConnectionManager;
import com.sun.jme.toolkit.remoting.registry.api.RegistryService;
import com.sun.jme.toolkit.util.CmdLineSplitter;
import com.sun.jme.toolkit.util.asyncstopper.AsyncStopper;
import com.sun.jme.toolkit.util.asyncstopper.AsyncStopperClient;
import com.sun.jme.toolkit.util.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Generic Emulator based device adapter.
 *
 */
public class GenericEmulatorDeviceAdapter
    implements GenericEmulatorDeviceAdapterMBean, ConnectionListener,
        AsyncStopperClient, AcceptParents {

    /** Name of file used to store device properties. */
    private final static String PROPERTIES_FILE_NAME = "device.properties";

    private static final Logger logger =
        Logger.getLogger(GenericEmulatorDeviceAdapter.class);

    /** Minimum port number for emulator connections. */
    private final static int MIN_PORT_NUMBER = 51300;

    /** Maximum port number for emulator connections. */
    private final static int MAX_PORT_NUMBER = 51400;

    /** This is used to allocate a (possibly) free port for an emulator
     *  connection. */
    private final static PortPool PORT_POOL =
        new PortPool(MIN_PORT_NUMBER, MAX_PORT_NUMBER);

    private String name;
    private DeviceManager deviceManager;
    private DeviceClassAdapter deviceAdapter;
    private DeviceProperties deviceProperties;
    private DeviceRegistrationManager deviceRegistrationManager;
    private List<InitialDevice> initialDevices=new ArrayList<InitialDevice>();
    private WorkdirHelper workdirHelper;
    private DeviceConnectionManager deviceConnectionManager;
    private AsyncStopper adapterStopper;
    private RegistryService registryService;

    /** <code>true</code> if device adapter has been instructed to stop, and
     *  <code>false</code> otherwise. */
    private boolean stopped;

    /** Connected Emulator devices.
     *  Mapping from Integer (device ID) to EmulatorConnection. */
    private final Map connectedDevices;

    /** The parent of this adapter - this is not normally set, but is
     *  provided so special adapters (i.e. adapters that use other adapters)
     *  can be supported. */
    private ConnectionListener parentListener;
    private Object parentObject;
    private DeviceAdapter parentAdapter;

    /**
     * Create a GenericEmulatorDeviceAdapter instance.
     */
    public GenericEmulatorDeviceAdapter() {
        if (logger.isTraceEnabled())
        	logger.trace("GenericEmulatorDeviceAdapter() -->");
        // Initialize members.
        connectedDevices = new HashMap();
        if (logger.isTraceEnabled())
        	logger.trace("<-- GenericEmulatorDeviceAdapter()");
    }
    public void setDeviceConnectionWatchdogStarted() {
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDeviceConnectionWatchdogStarted() {
        // With no parent adapter the watchdog is reported as started.
        return parentAdapter == null ?
                true : parentAdapter.isDeviceConnectionWatchdogStarted();
    }

    /**
     * {@inheritDoc}
     */
    public Object getConnectionStateLock() {
        // Null when there is no parent listener.
        return parentListener == null ? 
            null : parentListener.getConnectionStateLock();
    }

    /**
     * Sets WorkdirHelper for use with this adapter.
     *
     * @param workdirHelper WorkdirHelper
     */
    public void setWorkdirHelper(WorkdirHelper workdirHelper) {
    	this.workdirHelper= workdirHelper;
    }
 
    /**
     * Set a name for this device adapter.
     *
     * @param name the device adapter name.
     */
    public void setName(String name) {
    	this.name= name;
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
    	return name;
    }

    /**
     * Adds a device to this one.
     *
     * @param device the device to be added (in effect a nested device element).
     */
    public void addInitialDevice(Object device) {
    	initialDevices.add((InitialDevice)device);
    }

    /**
     * Sets the device manager for use with this adapter.
     *
     * @param deviceManager the device manager.
     */
    public void setDeviceManager(DeviceManager deviceManager) {
    	this.deviceManager = deviceManager;
    }

    /**
     * Sets the device adapter for use with this adapter.
     *
     * @param deviceAdapter the device adapter.
     */
    public void setDeviceAdapter(DeviceClassAdapter deviceAdapter) {
        this.deviceAdapter = deviceAdapter;
    }

    /**
     * Sets the DeviceRegistrationManager for use by this adapter.
     *
     * @param drm the DeviceRegistrationManager for use with this adapter.
     */
    public void setDeviceRegistrationManager(DeviceRegistrationManager drm) {
        this.deviceRegistrationManager = drm;
    }

    /**
     * Sets the device properties for use with this adapter.
     *
     * @param deviceProperties the device properties.
     */
    public void setDeviceProperties(DeviceProperties deviceProperties) {
        this.deviceProperties = deviceProperties;
    }

    /**
     * Sets the DeviceConnectionManager for use with this adapter.
     */
    public void setDeviceConnectionManager(
                DeviceConnectionManager deviceConnectionManager) {
        this.deviceConnectionManager = deviceConnectionManager;
    }

    /**
     * Sets the AsyncStopper to notify when the device adapter
     * is shutdown.
     *
     * @param stopper the AsyncStopper.
     */
    public void setAdapterStopper(AsyncStopper stopper) {
        adapterStopper = stopper;
    }

    /**
     * Sets the RegistryService for use with this adapter.
     *
     * @param rr RegistryService used by this adapter.
     */
    public void setRegistryService(RegistryService rr) {
    	this.registryService= rr;
    }

    /**
     * Specify to the device adapter what object is acting as its parent.
     * <p>
     * The provided listener is notified when a connection of this device
     * adapter stops, and the parentObject is provided to the listener
     * in order to identify it back to the originating object.
     *
     * @param parentListener for notification of stopped connections.
     * @param parentObject the object passed to the parent listener.
     * @param parentAdapter the adapter of the parent of this adapter.
     */
    public void setParents(ConnectionListener parentListener,
            Object parentObject, DeviceAdapter parentAdapter) {
        this.parentListener = parentListener;
        this.parentObject = parentObject;
        this.parentAdapter = parentAdapter;
    }

    /**
     * Starts the device adapter and connects it to the rest of the
     * toolkit framework.<br>
     *
     * This method is called after setting all necessary properties.
     */
    public void start() {
    	if (logger.isTraceEnabled())
    		logger.trace("start() -->");
    	
        // Sorting makes device IDs get allocated in name order, whatever order the devices were
        // added in. The shared list is sorted in place.
        Collections.sort(initialDevices, nameOrderer);
        for (InitialDevice initialDevice : initialDevices) {
            final String deviceName = initialDevice.getDeviceName();
            int deviceId= deviceManager.lookupDeviceId(deviceName);
            // lookup device directory
            int index = deviceManager.lookupWorkDirDevice(deviceName);
            if (logger.isInfoEnabled()) 
            	logger.info("Got device ID: " + deviceId +
                    " for device name: " + deviceName);
            
            // -1 means no ID is registered for this name. Devices that already have an ID skip
            // allocation and init entirely.
            if (deviceId == -1) {
            	
                deviceId = deviceManager.allocateDeviceId(new RegistrationData(deviceName, getName()));
               
                if (logger.isInfoEnabled())
                    logger.info("Allocated device ID: " + deviceId +
                        " for device name: " + deviceName + " and device" +
                        " adapter: " + getName());
                
                // Initialize the work directory data unless it already exists
                if (index == -1){
                	init(deviceId, initialDevice.getPropertyFileName());
                	deviceAdapter.init(deviceId);
                }else{
                	logger.info("Reuse data for device ID " + deviceId + 
                		" from work directory");
                }
            }
        }
        
        // DeviceProperties may be null.
        if (deviceProperties != null) {
            // Both arrays are rebuilt from their name lists on every start.
            deviceProperties.setBootClassPathAsArray(
                createBootClassPath(deviceProperties.getBootClassPath()));
            deviceProperties.setApisAsArray(createBootClassPath(
                deviceProperties.getApis()));
        }
        // Registration comes last, after initial devices and properties are set up.
        adapterStopper.registerClient(this);
        
        logger.trace("<-- start()");
    }

    /**
     * Notifies this AsyncStopperClient that it is being shut down and should
     * commence the process.
     */
    public void startStopping() {
        // Taking this object's monitor orders the flag against the synchronized connect. A connect
        // already in progress finishes first, and any later connect throws.
        synchronized (this) {
            stopped = true;
        }

        // Copy the connections list for safe iteration.
        EmulatorConnection[] connections;
        // The snapshot is taken under the lock, but stopEmulator is called outside it.
        // connectionStopped takes the same lock when a connection reports back.
        synchronized (connectedDevices) {
            connections = getCurrentConnections();
        }

        // Inform all current emulator connections
        // that the adapter is shutting down.
        for (EmulatorConnection connection: connections) {
            connection.stopEmulator();
        }

        // With no connections, no connectionStopped callback will arrive, so the stopper is told
        // here. Otherwise the last connectionStopped tells it.
        if (connections.length == 0)
        	adapterStopper.clientStopped(this);
    }

    /**
     * Shuts down this AsyncStopperClient.
     */
    public void stopTimeout() {
        // Get all current emulator connections.
        EmulatorConnection[] connections;
        synchronized (connectedDevices) {
            connections = getCurrentConnections();
        }

        // Tell all connections to shut down.
        if (logger.isDebugEnabled()) {
            logger.debug(connections.length + " emulator connections" +
                " remained to be stopped.");
        }
        for (EmulatorConnection connection: connections) {
            connection.stop();
        }
    }

    /**
     * Connects the device adapter to the given device.
     *
     * @param deviceId the device ID.
     * @param connectArgs the device specific connect arguments.
     *
     * @exception DeviceNotAvailableException thrown if the device
     *      can't be connected to.
     */
    public synchronized void connect(int deviceId, String[] connectArgs)
    		throws DeviceNotAvailableException {
    	if (logger.isTraceEnabled())
    		logger.trace("connect(deviceId = " + deviceId + "," +
    				", connectArgs = " + Arrays.toString(connectArgs) + ") -->");
        // Don't allow new connections once the adapter has been stopped
    	if (stopped) {
            throw new DeviceNotAvailableException(
                    "Device adapter has been stopped!");
        }

        EmulatorConnection con;
        synchronized (connectedDevices) {
            con = (EmulatorConnection)connectedDevices.get(deviceId);
            // A live connection is reused. A connection that fails checkConnection falls through
            // and is replaced.
            if (con != null && con.checkConnection()) {
                // Already connected to the device.
                if (logger.isDebugEnabled()) {
                    logger.debug("Emulator " + deviceId +
                        " is alive and" +
                        " the connection to it is up.");
                }

                return;
            }
        }

        // The stale connection is stopped before a new one with the same device ID is created.
        if (con != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Connection to emulator " + deviceId +
                    " has" +
                    " been lost.");
                logger.debug("Destroying its process.");
            }

            // Connection has been lost, so stop the process
            // so a new process can be created.
            con.stop();
        }

        // Get the device name for this emulator device.
        RegistrationData rd=deviceManager.getDeviceRegistration(deviceId);
        // Without a registration, the adapter-wide skin is used as the device name.
        String skin=(rd!=null)?rd.getName():deviceProperties.getSkin();
        // Create a connection and start it.
        EmulatorConnection connection=new EmulatorConnection(deviceAdapter,
        		deviceRegistrationManager,  registryService, PORT_POOL,
                deviceId, skin, filterConnectArgs(connectArgs),
                deviceProperties.getSkin(), deviceManager.getDeviceWorkDirectory(deviceId), 
                deviceConnectionManager, this);
        // startFor and put share one lock, so a connectionStopped from another thread cannot
        // remove this device before its entry exists.
        synchronized (connectedDevices) {
            connection.startFor(this);

            // Make sure the device properties file exists
            File  propsFile=new File(deviceManager.getDeviceWorkDirectory(deviceId), PROPERTIES_FILE_NAME);
            // The file is created empty if absent. A failure to create it is silently ignored.
            if(!propsFile.exists()) {
            	try{
            		propsFile.createNewFile();              
            	} catch(IOException ex){}
            }
            connectedDevices.put(deviceId, connection);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Connection to device " + deviceId +
                " established:" +
                " stdout port = " + connection.getStdoutPortNumber() +
                ", stderr port = " + connection.getStderrPortNumber() +
                ", jdwp port = " + connection.getJdwpPortNumber() + ".");
        }
    	if (logger.isTraceEnabled())
    		logger.trace("<-- connect()");
    }

    /**
     * {@inheritDoc}
     */
    public DeviceProperties getDeviceProperties(int deviceId){
    	// Defaults to the shared properties. Custom device names get a wrapper around them. Any
    	// exception, including a missing registration, is logged and the shared properties are
    	// returned.
    	DeviceProperties props=deviceProperties;
    	try{
	    	String deviceName=deviceManager.getDeviceRegistration(deviceId).getName();
	    	if (CustomDevicePropertiesUtils.isCustomDevice(deviceName)){
	    		props=CustomDevicePropertiesUtils.createCustomDevicePropertiesWrapper(deviceName, deviceProperties);
	    	}
    	}catch(Exception e){
    		logger.error("Could not read create custom device properties", e);
    	}
    	return props;
    }

    /**
     * {@inheritDoc}
     */
    public int getJdwpPort(int deviceId) {
        // The map lookup is locked. Throws NullPointerException when the device has no connection.
        EmulatorConnection connection;
        synchronized (connectedDevices) {
            connection = (EmulatorConnection)connectedDevices.get(deviceId);
        }
        return connection.getJdwpPortNumber();
    }

    /**
     * Initialize the device adapter for the given device. If a file is
     * found then this is copied to the work directory.
     *
     * @param deviceId the ID
     * @param filename the name of file containing the initial property data.
     */
    private void init(int deviceId, String filename){
    	if (logger.isTraceEnabled())
    		logger.trace("init(deviceId = " + deviceId + ", fileName = " + filename + ") -->");
    	// A null file name or a resource the class loader cannot find leaves the work directory
    	// untouched, with no warning.
    	if (filename != null) {
	        InputStream is = Thread.currentThread().
	            		getContextClassLoader().getResourceAsStream(filename);
	        if (is != null) {
	    		FileOutputStream fos = null;
	            File dest = new File(deviceManager.getDeviceWorkDirectory(deviceId),
	                	PROPERTIES_FILE_NAME);
	            try {
	            	try {
	            		byte[] buffer = new byte[1024];
	            		int read = 0;
	            		fos = new FileOutputStream(dest);
	            		while ((read = is.read(buffer)) > -1) {
	            			fos.write(buffer, 0, read);
	            		}
	            	} catch (FileNotFoundException fne) {
	            		// Rethrown as IOException so the single handler below reports it.
	            		throw new IOException("File Not Found: " + fne);
	            	} finally {
	            		// The nested finally closes fos even if closing is throws.
	            		try { 
	            			if (is != null) is.close(); 
	            		}
	            		finally {
	            			if (fos != null) fos.close();
	            		}
	            	}
	            } catch(IOException e) {
	            	System.out.print("Warning! Cannot copy file: " + e.getMessage());
	            	logger.warn("Cannot copy file", e);
	            }
	    	}
    	}
	
		logger.trace("<-- init()");
    }

    /**
     * Gets current emulator connections.
     *
     * @return the current emulator connections.
     */
    private EmulatorConnection[] getCurrentConnections() {
        // Callers hold the connectedDevices lock. The returned array is a copy, so later map
        // changes do not affect iteration over it.
        Collection values = connectedDevices.values();
        EmulatorConnection[] rv = new EmulatorConnection[values.size()];
        values.toArray(rv);

        return rv;
    }

    /**
     * Creates a list of boot class paths to search for the given APIs.
     *
     * @param match the APIs to be searched for
     * @return the array of boot class paths.
     */
    protected String[] createBootClassPath(String[] match) {
         // An entry equal to an API file's name yields that file's absolute path with '/'
         // separators. An entry containing '/' whose last segment matches a file name is kept
         // exactly as given, e.g. "lib/a.jar" matches a.jar and stays "lib/a.jar". Unmatched
         // entries are dropped. Output follows the order of the API files.
         String[] path = null;
         File[] files =FileUtils.getAPIFiles();

         List list = new ArrayList();
         for (File file : files) {
        	        for (String str: match) {
            	if (file.getName().equals(str)) {
            		list.add(file.getAbsolutePath().replace(File.separatorChar, '/'));
            	} else if (str.indexOf('/')>=0 && file.getName().equals(str.substring(str.lastIndexOf('/') + 1))) {
            		list.add(str);
            	}
            }
       }

       path = new String[list.size()];
       path = (String[])list.toArray(path);

       return path;
    }

    /**
     * Notifies this device adapter when a connection to an emulator
     * has been stopped.
     *
     * @param o the object identifying the EmulatorConnection that stopped.
     */
    public void connectionStopped(Object o) {
        // Notifications about any other object are ignored.
        if (!(o instanceof EmulatorConnection)) {
            return;
        }

        int deviceId = ((EmulatorConnection)o).getDeviceId();

        boolean clientStopped = false;
        synchronized (connectedDevices) {
            connectedDevices.remove(deviceId);
            // This is true only when the adapter is stopping and this removal left the map empty.
            // The stopper is then notified once, by the last connection.
            clientStopped = stopped && connectedDevices.isEmpty();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Connection to emulator " +
                deviceId + " removed from the adapter.");
        }

        // If this client has been stopped, and this is the last of
        // the connections, then inform the AsyncStopper.
        if (clientStopped) {
        	adapterStopper.clientStopped(this);
        }

        // For any "parent" of this device adapter, also inform them.
        if (parentListener != null) {
            // The parent is notified for every stopped connection. It receives parentObject, not
            // the connection.
            parentListener.connectionStopped(parentObject);
        }
    }

    /**
     * Verify and filter connectArgs from the device strings.
     *
     * @param connectArgs device strings
     * @return verified and filtered device strings
     */
    private String[] filterConnectArgs(String[] connectArgs) {
        // advance 0 drops the argument. The loop's own increment adds one, so index += advance - 1
        // skips the value a two-argument option consumed. E.g. ["-cp", "a.jar", "-X"] gives
        // ["-classpath", "a.jar"].
        List rv = new ArrayList(connectArgs.length);
        for (int index = 0; index < connectArgs.length; index++) {
            int advance = acceptConnectArgs(rv, connectArgs, index);
            if (advance > 0) {
                index += (advance - 1);
            }
        }

        return (String[])rv.toArray(new String[rv.size()]);
    }

    /**
     * Filter connect args. This method: copies JVM defines and options to the
     * list of accepted arguments and normalizes classpath options to
     * "-classpath" followed by its value.
     *
     * @param acceptedConnectArgs the list of accepted arguments
     * @param connectArgs the full arguments list to check
     * @param index the index to process
     * @return the number of consumed arguments
     */
    protected int acceptConnectArgs(List<String> acceptedConnectArgs,
                            String[] connectArgs,
                            int index) {
        int rv = 0;
        String arg = connectArgs[index];

        // Only -D defines, -XvmOpts= and classpath options are accepted. Every other argument
        // returns 0 and is dropped.
        if (arg.startsWith("-D")) {
            acceptedConnectArgs.add(arg);
            rv = 1;
        } else if (arg.startsWith("-XvmOpts=")) {
            // 9 is the length of "-XvmOpts=". The remainder is split like a command line, and each
            // part is added as a separate argument.
            String vmOpts = arg.substring(9);
            CmdLineSplitter splitter = new CmdLineSplitter();
            String[] argv = (String[])splitter.splitCommandLine(vmOpts).
                    toArray(new String[0]);

            for (int i = 0; i < argv.length; i++) {
                acceptedConnectArgs.add(argv[i]);
            }
            // Only the single -XvmOpts argument has been consumed.
            rv = 1;
        } else if (index + 1 < connectArgs.length &&
               (arg.equals("-classpath") || arg.equals("-cp"))) {
            acceptedConnectArgs.add("-classpath");
            acceptedConnectArgs.add(connectArgs[index + 1]);
            rv = 2;
        }

        return rv;
    }

    /**
     * Stop the specified emulator if it is connected.
     *
     * @param deviceId the deviceId of the emulator to stop.
     */
    public void stopEmulator(int deviceId) {
    	EmulatorConnection connection;
        synchronized (connectedDevices) {
            connection = (EmulatorConnection)connectedDevices.get(deviceId);
        }

        if (connection != null) {
            connection.stopEmulator();
        }
    }

    public boolean isEmulatorRun(int deviceId) {
    	
    	synchronized (connectedDevices) {
        	return (EmulatorConnection)connectedDevices.get(deviceId) != null;
        }
    }
    
    /**
     * "Orders" the devices according to the string value of the device name.
     */
    private Comparator nameOrderer=new Comparator() {
        // Plain String comparison, so ordering is case-sensitive. A null device name throws.
        public int compare(Object o1, Object o2) {
            return ((InitialDevice)o1).getDeviceName().compareTo(
                ((InitialDevice)o2).getDeviceName());
        }
    };
}
