package com.sun.jme.toolkit.deviceadapter.genericemulator;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceManager;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceRegistrationManager;
import com.sun.jme.toolkit.deviceRegistry.api.RegistrationData;
import com.sun.jme.toolkit.deviceadapter.api.DeviceNotAvailableException;
import com.sun.jme.toolkit.deviceadapter.api.DeviceProperties;
import com.sun.jme.toolkit.environment.WorkdirHelper;
import com.sun.jme.toolkit.remoting.client.api.DeviceConnectionManager;
import com.sun.jme.toolkit.remoting.registry.api.RegistryService;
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
 * Generic device adapter.
 */
public class GenericEmulatorDeviceAdapter implements GenericEmulatorDeviceAdapterMBean, EmulatorConnectionListener, AsyncStopperClient {
    
    /**
     * Properties file name.
     */
    private static final String PROPERTIES_FILE_NAME = "device.properties";
    
    /**
	 * Logger.
	 */
	private static final Logger logger = Logger.getLogger(GenericEmulatorDeviceAdapter.class);
    
    /**
	 * Minimum port number value.
	 */
	private static final int MIN_PORT_NUMBER = 51300;

    /**
	 * Maximum port number value.
	 */
	private static final int MAX_PORT_NUMBER = 51400;
    
    /**
     * The device port pool.
     */
    private static final PortPool PORT_POOL = 
        new PortPool(MIN_PORT_NUMBER, MAX_PORT_NUMBER);
    
    /**
     * Adapter name.
     */
    private String name;
    
    /**
     * Device registry.
     */
    private DeviceManager deviceManager;

    /**
	 * Device class adapter.
	 */
	private DeviceClassAdapter deviceAdapter;
    
    /**
     * The device properties.
     */
    private DeviceProperties deviceProperties;
    
    /**
     * The device registration manager.
     */
    private DeviceRegistrationManager deviceRegistrationManager;
    
    /**
	 * Device information.
	 */
	private List<InitialDevice>initialDevices = new ArrayList<InitialDevice>();
    
    /**
	 * Working directory helper.
	 */
	private WorkdirHelper workdirHelper;
    
    /**
     * Device connection manager.
     */
    private DeviceConnectionManager deviceConnectionManager;
    
    /**
     * Asynchronous stopper.
     */
    private AsyncStopper adapterStopper;
    
    /**
     * Registry service.
     */
    private RegistryService registryService;
    
    /**
     * The stopped state.
     */
    private boolean stopped;
    
    /**
     * The emulators we are connected to.
     */
    private final Map<Integer, EmulatorConnection> connectedDevices;

    /**
	 * The device name orderer.
	 */
	private Comparator nameOrderer = new Comparator() {

		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(Object arg0, Object arg1) {
			// Sorting makes allocateDeviceId run in device-name order. A null name throws
			// NullPointerException.
			return ((InitialDevice) arg0).getDeviceName()
			.compareTo(((InitialDevice) arg1).getDeviceName());
		}     	
	};
    
    /**
     * Creates a new <code>GenericEmulatorDeviceAdapter</code>.
     */
    public GenericEmulatorDeviceAdapter() {
        logger.trace("GenericEmulatorDeviceAdapter() -->");      
        this.connectedDevices = new HashMap<Integer, EmulatorConnection>();
        logger.trace("<-- GenericEmulatorDeviceAdapter()");
    }

    /**
	 * Sets the workdir helper.
	 * 
	 * @param workdirHelper The workdir helper.
	 */
	public void setWorkdirHelper(WorkdirHelper workdirHelper) { 
		this.workdirHelper = workdirHelper; 
	}
    
    /**
     * Sets the name.
     * 
     * @param name The name.
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Gets the name.
     * 
     * @return The name.
     */
    public String getName() {
        return name;
    }
    
    /**
	 * Adds an initial device configuration info
	 * specified in xml config.
	 * 
	 * @param deviceInfo The device configuration info.
	 */
	public void addInitialDevice(Object deviceInfo) {
		// Anything other than an InitialDevice fails here with ClassCastException, not later
		// during start().
		this.initialDevices.add((InitialDevice) deviceInfo);
	}
    
    /**
     * Sets the device manager.
     * 
     * @param deviceManager The device manager (registry)
     */
    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    /**
	 * Sets the device adapter.
	 * 
	 * @param adapter The device adapter.
	 */
	public void setDeviceAdapter(DeviceClassAdapter adapter) {
		this.deviceAdapter = adapter;
	}
    
    /**
     * Sets the device registration manager.
     * 
     * @param manager The device registration manager.
     */
    public void setDeviceRegistrationManager(DeviceRegistrationManager manager) {
        this.deviceRegistrationManager = manager;
    }
    
    /**
     * Sets the device properties.
     * 
     * @param deviceProperties The device properties.
     */
    public void setDeviceProperties(DeviceProperties deviceProperties) {
        this.deviceProperties = deviceProperties;
    }

    /**
     * Sets the device connection manager.
     * 
     * @param deviceConnectionManager The device connection manager.
     */
    public void setDeviceConnectionManager(DeviceConnectionManager deviceConnectionManager) {
        this.deviceConnectionManager = deviceConnectionManager;
    }
    
    /**
     * Sets the asynchronous stopper.
     * 
     * @param adapterStopper The asynchronous stopper.
     */
    public void setAdapterStopper(AsyncStopper adapterStopper) {
        this.adapterStopper = adapterStopper;
    }

    /**
     * Sets the registry service.
     * 
     * @param registryService The registry service.
     */
    public void setRegistryService(RegistryService registryService) {
        this.registryService = registryService;
    }
    
    /**
     * Start this device adapter.
     */
    public void start() {
        logger.trace("start() -->");

        // Sort device information list
		Collections.sort(initialDevices, nameOrderer);

		// Prepare the Initial Devices
		for (InitialDevice initialDevice : initialDevices) {

			String deviceName = initialDevice.getDeviceName();
        
            int deviceId = deviceManager.lookupDeviceId(deviceName);
   
            if (logger.isInfoEnabled()) {
                logger.info("Got device ID: " + deviceId + 
                        " for device name: " + deviceName);
            }

            // Only a device missing from the registry gets an ID, its properties file and adapter
            // init. Devices already registered are left untouched.
            if (deviceId == -1) {

            	// Device does not exist in registry so allocate 
            	// device ID
				RegistrationData registrationData = new RegistrationData(
						deviceName, getName());

				deviceId = deviceManager.allocateDeviceId(registrationData);

				if (logger.isInfoEnabled()) {
					logger.info("Allocated device ID: " + deviceId
							+ " for device name: " + deviceName
							+ " and device adapter: " + getName());
				}

				// Initialize the device
				init(deviceId, initialDevice.getPropertyFileName());

                // Init the device adapter
                deviceAdapter.init(deviceId);
            }
		}

		// Create the boot class path elements based on
		// the boot class path name elements.
        if (deviceProperties != null) {
            
            // Skipped entirely when no device properties were set.
            deviceProperties.setBootClassPathAsArray(
                    createBootClassPath(deviceProperties.getBootClassPath()));
        }
        
        // Register as async stopper client
        adapterStopper.registerClient(this);
        
        logger.trace("<-- start()");
    }
    
    /**
     * Starts stopping this device adapter.
     */
    public void startStopping() {
        
        // put it in stopped state
        synchronized (this) {
            // Set under this object's monitor, the same one connect() holds. A connect either
            // finishes before stopping begins or sees the flag and fails.
            stopped = true;
        }
        
        // take a snapshot of current connections
        EmulatorConnection[] oldConnections;
        synchronized (connectedDevices) {
            
            // A snapshot is taken so stopEmulator runs without the lock, since each resulting
            // connectionStopped callback takes the lock to remove its entry.
            oldConnections = getCurrentConnections();
        }
        
        // stop current connections
        for (EmulatorConnection connection : oldConnections) {
            
            // this will lead to connectionStopped(EmulatorConnection) callback
            connection.stopEmulator();
        }
        
        // With no connections no callback will arrive, so completion is reported here. Otherwise
        // the last connectionStopped reports it.
        if (oldConnections.length == 0) {
            // no connections in here, get out
            adapterStopper.clientStopped(this);
        }
    }
    
    /**
     * The stopping timeout expired.
     */
    public void stopTimeout() {
        
        // take a snapshot of current connections
        EmulatorConnection[] oldConnections;
        synchronized (connectedDevices) {
            
            oldConnections = getCurrentConnections();    
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug(oldConnections.length + " emulator connections"
                    + " remained to be stopped.");
        }

        // stop current connections
        for (EmulatorConnection connection : oldConnections) {
            
            // After the timeout, processes still left are stopped directly instead of being asked
            // to exit.
            connection.stop();
        }
    }
    
    /**
     * Connects to a device.
     *
     * @param deviceId Device ID.
     * @param connectArgs List of connect arguments.
     * @throws DeviceNotAvailableException If device cannot be connected.
     */
    public synchronized void connect(int deviceId, String[] connectArgs) 
            throws DeviceNotAvailableException {
        
        if (logger.isTraceEnabled()) {
            
            logger.trace("connect(deviceId = " + deviceId + "," 
                    + ", connectArgs = " + Arrays.toString(connectArgs) + ") -->");
        }
        
        if (stopped) {
            
            throw new DeviceNotAvailableException("Device adapter has been stopped!");
        }
        
        // do we already have a live emulator?
        EmulatorConnection connection;
        synchronized (connectedDevices) {
            
            connection = connectedDevices.get(deviceId);
            if (connection != null 
                && connection.checkConnection()) {
                
                // yes and we are connected to it
                if (logger.isDebugEnabled()) {
                    logger.debug("Emulator " + deviceId + " is alive and"
                            + " the connection to it is up.");  
                }
                
                // An existing live connection is kept as it is, and this call's connectArgs are
                // not applied to it.
                return;
            }
        }
        
        if (connection != null) {
            // no, we lost emulator connection for some reason
            if (logger.isDebugEnabled()) {
                logger.debug("Connection to emulator " + deviceId + " has"
                        + " been lost.");
                
                logger.debug("Destroying its process.");
            }
            
            // A connection that failed its check gets its process stopped, and a new emulator is
            // started for the same device ID.
            connection.stop();
        }
        
        // start a new emulator connection
        // get the device registration data
        RegistrationData deviceRegistration = deviceManager.getDeviceRegistration(deviceId);
        // A device without registration data is named after the skin. deviceProperties must be
        // non-null here, as it also supplies the skin below.
        String deviceName = (deviceRegistration != null) ? 
                    deviceRegistration.getName() : deviceProperties.getSkin();
        
        connection = new EmulatorConnection(deviceAdapter,
                                            deviceRegistrationManager,
                                            registryService,
                                            PORT_POOL,
                                            deviceId,
                                            deviceName,
                                            filterConnectArgs(connectArgs),
                                            deviceProperties.getSkin(),
                                            workdirHelper,
                                            deviceConnectionManager,
                                            this);
          
        // start it - this could take a while and throw an exception
        synchronized (connectedDevices) {
            // start() runs while holding the map lock. The connection is put in the map only if
            // start() returns normally. An exception propagates and leaves no entry.
            connection.start();
            
            // remember the connection if everything went well
            connectedDevices.put(deviceId, connection);
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Connection to device " + deviceId + " established:"
                    + " stdout port = " + connection.getStdoutPortNumber() 
                    + ", stderr port = " + connection.getStderrPortNumber() 
                    + ", jdwp port = " + connection.getJdwpPortNumber() + ".");  
        }
        
        logger.trace("<-- connect()");
    }
    
    /**
     * Get properties for specified device.
     * 
     * @param deviceId Device ID.
     * 
     * @return The device properties
     */
    public DeviceProperties getDeviceProperties(int deviceId) {
        // The same properties object is returned for every device ID.
        return deviceProperties;
    }
    
    /**
     * Initialize a device.
     * 
     * @param deviceId Device ID.
     * @param fileName Properties file name.
     */
    private void init(int deviceId, String fileName) {
    
        if (logger.isTraceEnabled()) {
            logger.trace("init(deviceId = " + deviceId + ", fileName = " 
                    + fileName + ") -->");
        }
        
        // A null file name or a missing resource copies nothing and logs nothing.
        if (fileName != null) {
            
            // Get the input stream
            InputStream in = Thread.currentThread()
                                   .getContextClassLoader()
                                   .getResourceAsStream(fileName);

            if (in != null) {

                FileOutputStream out = null;
                
                File outFile = new File(workdirHelper.deviceWorkDirectory(String.valueOf(deviceId)),
                        PROPERTIES_FILE_NAME);
                
                try {
                    try {
                        
                        byte[] byteBuffer = new byte[1024];
                        int len;

                        out = new FileOutputStream(outFile);
 
                        // read returns -1 at end of stream. Chunks of up to 1024 bytes are copied
                        // as read.
                        while ((len = in.read(byteBuffer)) > -1) {
                            out.write(byteBuffer, 0, len);
                        }

                    } catch (FileNotFoundException e) {
                  
                        // Converted so the single IOException handler below covers it.
                        throw new IOException("File Not Found: " + e);

                    } finally { 
                    
                        // The nested finally still closes the output stream if closing the input
                        // throws.
                        try {
                            if (in != null) {
                                in.close();
                            }
                        
                        } finally {
                        
                            if (out != null) {
                                out.close();
                            }
                        }
                    }
                
                } catch (IOException ioe) {
                
                    // A copy failure is only reported. The device still starts, without the
                    // properties file.
                    System.out.print("Warning! Cannot copy file: " + ioe.getMessage());
                    logger.warn("Cannot copy file" , ioe);
                }
            }
        }
        
        logger.trace("<-- init()");
    }
    
    /**
     * Gets a snapshot of current emulator connections.
     * 
     * @return A snapshot of current emulator connections.
     */
    private EmulatorConnection[] getCurrentConnections() {
        
        // The caller must hold the connectedDevices lock, since HashMap is not thread-safe.
        Collection<EmulatorConnection> collection = connectedDevices.values();
        
        EmulatorConnection[] snapshot = 
            new EmulatorConnection[collection.size()];
        
        collection.toArray(snapshot);
        
        return snapshot;
    }
    
    /**
     * Creates the boot class path array from list of file names.
     * Each element of the array is a package runtime name.
     * For example:
     * { "/path/to/jars/coreapi.jar",
     *   "/path/to/jars/jmecommon.jar" }
     * 
     * @param bootClassPathNames The boot class path elements file names,
     * @return The boot class path as array.
     */
    protected String[] createBootClassPath(String[] bootClassPathNames) {

        // The result follows the order of the API files, not of bootClassPathNames. A name with no
        // matching file is dropped. A name listed twice is added twice.
        File[] file = FileUtils.getAPIFiles();

        List<String> paths = new ArrayList<String>();

        for (File f : file) {

            for (String name : bootClassPathNames) {
                // Exact, case-sensitive match on the file name alone. On Windows,
                // C:\lib\coreapi.jar becomes C:/lib/coreapi.jar.
                if (f.getName().equals(name)) {

                    // change File.separatorChar to '/' 
                    // in case we are running in windows
                    paths.add(f.getAbsolutePath().replace(File.separatorChar, '/')); 
                }
            }
        }

        return paths.toArray(new String[paths.size()]);
    }
    
    /**
     * Callback for emulator-connection pairs.
     * 
     * @param connection The finished emulator connection.
     */
    public void connectionStopped(EmulatorConnection connection) {
        
        int deviceId = connection.getDeviceId();

        boolean stoppingDone;
        // Removal and the emptiness check share one lock. Only the removal that empties the map
        // after stopping began reports completion.
        synchronized (connectedDevices) {

            // remove connection from connected ones
            connectedDevices.remove(deviceId);
            
            // check if exiting now
            stoppingDone = (stopped && connectedDevices.isEmpty());
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Connection to emulator " + deviceId + " removed"
                    + " from the adapter.");  
        }
        
        if (stoppingDone) {
            
            // no connections left, inform the stopper
            adapterStopper.clientStopped(this);
        }
    }
    
    /**
     * Filters connect arguments leaving only the ones the emulator can accept.
     * 
     * @param args The connect arguments.
     * 
     * @return The connect arguments filtered.
     */
    private String[] filterConnectArgs(String[] args) {
        
        // Example: {"-Dx=1", "-cp", "a.jar", "-v"} becomes {"-Dx=1", "-classpath", "a.jar"}.
        List<String>filtered = new ArrayList<String>(args.length);
        
        for (int i = 0; i < args.length; i++) {
            
            int toSkip = acceptConnectArgs(filtered, args, i);
            // The loop adds one by itself, so a two-argument match adds one here to step past the
            // option's value.
            if (toSkip > 0) {
                // compensate skip at the end of for statement
                i += (toSkip - 1);
            }
        }
        
        return filtered.toArray(new String[filtered.size()]);
    }
    
    /**
     * Tests if the specified arguments should be accepted by the emulator.
     * 
     * <p>If they should be accepted, they are added to the provided list.
     * 
     * @param filtered The list to which accepted arguments should be added.
     * @param connectArgs The connect arguments to be accepted.
     * @param i The position in the arguments to be tested for acceptance.
     * 
     * @return The number of arguments this method consumed; if 0 then
     * 	the specified argument was not accepted.
     */
    protected int acceptConnectArgs(List<String> filtered, String[] connectArgs, int i) {
        
        String arg = connectArgs[i];
        
        // System properties are passed through verbatim.
        if (arg.startsWith("-D")) {
            // should pass to the emulator
            filtered.add(arg);
            return 1;
        }
        
        // A class path option needs a following value. A trailing -cp or -classpath is dropped.
        // Both spellings are emitted as -classpath.
        if (i + 1 < connectArgs.length) {
            if (arg.equals("-classpath") 
                    || arg.equals("-cp")) {
                filtered.add("-classpath");
                filtered.add(connectArgs[i + 1]);
                return 2;
            }
        }
        
        // Everything else is dropped. A subclass can accept more by returning the number of
        // arguments it consumed.
        return 0;
    }
}
