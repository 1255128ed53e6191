package com.sun.jme.toolkit.deviceadapter.genericemulator;

import com.sun.jme.toolkit.device.connmanager.api.ConnectionException;
import com.sun.jme.toolkit.device.connmanager.api.ConnectionManager;
import com.sun.jme.toolkit.device.sysmanager.api.SystemManager;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceRegistration;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceRegistrationManager;
import com.sun.jme.toolkit.deviceadapter.api.DeviceNotAvailableException;
import com.sun.jme.toolkit.environment.WorkdirHelper;
import com.sun.jme.toolkit.remoting.client.api.DeviceConnectionManager;
import com.sun.jme.toolkit.remoting.registry.api.RegistryService;
import com.sun.jme.toolkit.util.process.AbstractProcessRunner;
import com.sun.jme.toolkit.util.process.ProcessListener;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * The <code>EmulatorConnection</code> class.
 */
public final class EmulatorConnection implements DeviceRegistration,
                                              ProcessListener {
    
    /**
	 * Emulator terminated state.
	 */
	private static final int EMULATOR_TERMINATED = 0;
    
    /**
	 * Emulator started state.
	 */
	private static final int EMULATOR_STARTED = 1;
    
    /**
	 * Emulator registered state.
	 */
	private static final int EMULATOR_REGISTERED = 2;
    
    /**
	 * Emulator unregistered state.
	 */
	private static final int EMULATOR_UNREGISTERED = 3;
    
    /**
	 * Class logger.
	 */
	private static final Logger logger = Logger.getLogger(EmulatorConnection.class);
    
    /**
	 * The device registration manager.
	 */
	private final DeviceRegistrationManager deviceRegistrationManager;
    
    /**
	 * The registry service.
	 */
	private final RegistryService registryService;
    
    /**
	 * The device port pool.
	 */
	private final PortPool portPool;
    
    /**
	 * The device ID.
	 */
	private final int deviceId;
    
    /**
	 * The device name.
	 */
	private final String deviceName;

    /**
	 * Arguments specified in the connect command.
	 */
	private final String[] connectArgs;

    /**
	 * The stdout port.
	 */
	private int stdoutPortNumber;

    /**
	 * The stderr port.
	 */
	private int stderrPortNumber;

    /**
	 * The JDWP port.
	 */
	private int jdwpPortNumber;

    /**
	 * The lock object for the emulator state.
	 */
	private final Object emulatorStateLock;

    /**
	 * The emulator-connection listener.
	 */
	private final EmulatorConnectionListener listener;

    /**
	 * The device emulator state.
	 */
	private int emulatorState;

    /**
	 * Device is connected.
	 */
	private boolean emulatorConnected;

    /**
	 * Emulator runner.
	 */
	private GenericEmulatorRunner emulatorRunner;

    /**
	 * The device class adapter.
	 */
	private DeviceClassAdapter parent;

    /**
	 * The device skin.
	 */
	private final String deviceSkin;

    /**
	 * The working directory helper.
	 */
	private WorkdirHelper workdirHelper;

    /**
     * The device connection manager.
     */
    private DeviceConnectionManager deviceConnectionManager;

    /**
     * Creates a new <code>EmulatorConnection</code>.
     *    
     * @param parent The device class adapter.
     * @param deviceRegistrationManager The device registration manager.
     * @param registryService The registry service.
     * @param portPool The device port pool.
     * @param deviceId The device ID.
     * @param deviceName The device name.
     * @param connectArgs The arguments specified in the connect command.  
     * @param deviceSkin The device skin.
     * @param workdirHelper The working directory helper.
     * @param deviceConnectionManager The device connection manager.
     * @param listener The emulator-connection listener.
     */
    public EmulatorConnection(DeviceClassAdapter parent, 
                              DeviceRegistrationManager deviceRegistrationManager, 
                              RegistryService registryService,
                              PortPool portPool,
                              int deviceId,
                              String deviceName,
                              String[] connectArgs,
                              String deviceSkin, 
                              WorkdirHelper workdirHelper,
                              DeviceConnectionManager deviceConnectionManager,
                              EmulatorConnectionListener listener) {

        this.parent = parent;
        
        this.deviceRegistrationManager = deviceRegistrationManager;
        
        this.registryService = registryService;
        
        this.portPool = portPool;

        this.deviceId = deviceId;

        this.deviceName = deviceName;
        
        this.connectArgs = connectArgs;
        
        this.emulatorStateLock = new Object();
        
        this.deviceSkin = deviceSkin;
        
        this.workdirHelper = workdirHelper;
        
        this.deviceConnectionManager = deviceConnectionManager;
        
        this.listener = listener;
    }
    
    /**
     * Start this device connection.
     * 
     * @throws DeviceNotAvailableException The device is not available.
     */
    public void start() throws DeviceNotAvailableException {

        // Each connection takes three ports from the shared pool. -1 marks an exhausted pool.
        stdoutPortNumber = portPool.reservePortNumber();
        stderrPortNumber = portPool.reservePortNumber();
        jdwpPortNumber = portPool.reservePortNumber();
        
        // All three ports are returned together, so a partial reservation does not keep any port.
        if (stdoutPortNumber == -1 || 
                stderrPortNumber == -1 ||
                jdwpPortNumber == -1) {
            // Ran out of port numbers
            freePortNumbers();
            throw new DeviceNotAvailableException(
                    "Failed to assign ports for device " + deviceId + "!");
        }

        // Listen for device registration events
        deviceRegistrationManager.addDeviceManagerListener(this);
        
        // Got port numbers, start emulator process
        try {
            // The registration listener was added before launch, so a registration arriving right
            // after the process starts is not missed. If the launch fails, the listener and ports
            // are released and the original exception is rethrown.
            startEmulatorProcess();
            
        } catch (DeviceNotAvailableException e) {
            deviceRegistrationManager.removeDeviceManagerListener(this);
            freePortNumbers();
            throw e;
        }
        
        // Wait for emulator to register through remoting in the registry
        waitEmulatorRegistered();
        
        // Connect to emulator so it can finish its initialization procedure
        // and the return from its main method
        try {
            initEmulatorConnection();
        } catch (DeviceNotAvailableException e) {
            // Stopping the process leads to processTerminated, which removes the
            // listener and frees the ports.
            emulatorRunner.stop();
            throw e;
        }
    }
    
    /**
     * Stops the emulator process.
     */
    public void stop() {
        // emulatorRunner is set only by startEmulatorProcess. Before start() it is null.
        emulatorRunner.stop();
    }
    
    /**
     * Signals that the device has been registered.
     * 
     * @param registeredDeviceId The device being registered.
     */
    public void registeredDevice(int registeredDeviceId) {
        
        // Registration events for every device reach this listener, so those for other IDs are
        // ignored.
        if (deviceId != registeredDeviceId) {
            // We are not interested in this device
            return;
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Emulator " + registeredDeviceId + " has been registered.");
        }
        
        // put emulator in registered state and notify listeners on state change
        synchronized (emulatorStateLock) {
            // Wakes waitEmulatorRegistered.
            emulatorState = EMULATOR_REGISTERED;
            emulatorStateLock.notifyAll();
        }
    }
    
    /**
     * Signals that the device has been unregistered.
     * 
     * @param unregisteredDeviceId The unregistered device.
     */
    public void unregisteredDevice(int unregisteredDeviceId) {
        
        if (deviceId != unregisteredDeviceId) {
            // We are not interested in this device
            return;
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Emulator " + unregisteredDeviceId 
                    + " has been unregistered.");
        }
        
        // put emulator in unregistered state and notifiy listeners on state change
        synchronized (emulatorStateLock) {
            // TERMINATED is final. An unregister event arriving after termination must not move
            // the state back to UNREGISTERED.
            if (emulatorState != EMULATOR_TERMINATED) {
            
                emulatorState = EMULATOR_UNREGISTERED;
                emulatorStateLock.notifyAll();
            }
        }
    }

    /**
     * The emulator process terminated.
     * 
     * @param runner The emulator process runner.
     * @param exitCode The emulator process exit code.
     */
    public void processTerminated(AbstractProcessRunner runner,
                                  int exitCode) {
        
        // The state and the connected flag are captured and TERMINATED is set in one locked step.
        // The decisions below use that snapshot, and the calls to other services run outside the
        // lock.
        int currentState;
        boolean wasConnected;
        synchronized (emulatorStateLock) {
            
            // remember states
            currentState = emulatorState;
            wasConnected = emulatorConnected;

            // set terminate state
            emulatorState = EMULATOR_TERMINATED;

            // notify device state / connection listeners
            emulatorStateLock.notifyAll();
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Emulator " + deviceId + " process terminated with" +
                    " exit code " + exitCode);
        }
        
        // Device connections are in good faith to properly unregister
        // so we will only listen for unregisters while we detect 
        // the process termination
        deviceRegistrationManager.removeDeviceManagerListener(this);
        
        // Free allocated ports
        freePortNumbers();
        
        // Still REGISTERED at exit means no unregister event arrived, so the unregistration is
        // done on the emulator's behalf. The listener was removed just above, so this call does
        // not come back into unregisteredDevice here.
        if (currentState == EMULATOR_REGISTERED) {
            // the emulator did not unregister properly
            if (logger.isDebugEnabled()) {
                logger.debug("Emulator " + deviceId + " hasn't been" +
                        " properly unregistered!");
                logger.debug("Doing the unregistration now.");
            }
            
            deviceRegistrationManager.unregisteredDevice(deviceId);
        }
        
        // Unbind device registry service
        registryService.unbind("device-" + deviceId);
        
        // Only a connection that completed initEmulatorConnection reports its stop. A failed start
        // never calls connectionStopped.
        if (wasConnected) {
            if (listener != null) {
                listener.connectionStopped(this);
            }
        }
    }

    /**
     * Get device ID.
     * 
     * @return Returns the deviceId.
     */
    public int getDeviceId() {
        return deviceId;
    }

    /**
     * Get stdout port number.
     * 
     * @return Returns the stdoutPortNumber.
     */
    public int getStdoutPortNumber() {
        return stdoutPortNumber;
    }

    /**
     * Get stderr port number.
     * 
     * @return Returns the stderrPortNumber.
     */
    public int getStderrPortNumber() {
        return stderrPortNumber;
    }

    /**
     * Get JDWP port number.
     * 
     * @return Returns the jdwpPortNumber.
     */
    public int getJdwpPortNumber() {
        return jdwpPortNumber;
    }
    
    /**
     * Stops this emulator.
     */
    public void stopEmulator() {
        try {
            // Asks the emulator to exit through remoting. A failure is only logged. The actual end
            // is reported later through processTerminated.
            getEmulatorSystemManager().exit(0);
            
        } catch (Exception e) {
            logger.debug("Failed to send stop to emulator " + deviceId + "!");
        }
    }
    
    /**
     * Called to check that the connection to the emulator is still functional.
     * 
     * @return Returns true if the connection to the emulator is working.
     */
    public boolean checkConnection() {
        
        // Any exception, including failing to open the device connection, counts as a dead
        // connection.
        try {
            getEmulatorConnectionManager().checkConnection();
            return true;
            
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Starts the emulator process.
     * 
     * @throws DeviceNotAvailableException The process could not be started.
     */
    private void startEmulatorProcess() throws DeviceNotAvailableException {
        
        // Setup work directory
        File workDirectory = workdirHelper.deviceWorkDirectory(Integer.toString(deviceId));

        // Create emulator runner instance
        emulatorRunner = new GenericEmulatorRunner(this);
        
        // Setup emulator context
        emulatorRunner.setDeviceId(deviceId);
        emulatorRunner.setDeviceName(deviceName);
        emulatorRunner.setConnectArgs(connectArgs);
        emulatorRunner.setDeviceSkin(deviceSkin);
        emulatorRunner.setStdoutPortNumber(stdoutPortNumber);
        emulatorRunner.setStderrPortNumber(stderrPortNumber);
        emulatorRunner.setJdwpPortNumber(jdwpPortNumber);
        
        emulatorRunner.setCommandLineFileProperties(parent.getCommandLineFileProperties());
        emulatorRunner.setCommandLineStringProperties(parent.getCommandLineStringProperties());
        emulatorRunner.setCommandLine(parent.getCommandLine());
        
        emulatorRunner.setWorkdir(workDirectory);
        
        // Start emulator process
        synchronized (emulatorStateLock) {
            // The process is started while holding the state lock. A processTerminated callback
            // from an emulator that exits at once must then wait until STARTED is written, and its
            // TERMINATED cannot be overwritten. Without this, the registration wait would sit out
            // the full timeout.
            try {
                emulatorRunner.start();
                
            } catch (IOException e) {
                // On failure the state keeps its previous value: TERMINATED (0) for a new
                // connection.
                throw new DeviceNotAvailableException("Device "
                        + deviceId + " not available!", e);
            }
            emulatorState = EMULATOR_STARTED;
        }
    }
    
    /**
     * Waits for the emulator to register with the registry service.
     * 
     * @throws DeviceNotAvailableException The emulator terminated prematurely, 
     *  or it failed to register before timing out.
     */
    private void waitEmulatorRegistered() throws DeviceNotAvailableException {
        
        int timeout = parent.getConnectTimeout();

        logger.debug("Waiting for emulator to register" +
        		" with timeout " + timeout);

        int currentState;
        synchronized (emulatorStateLock) {
        
            // The deadline is fixed once. For example, with a 5000 ms timeout and a wakeup after
            // 3000 ms by an unrelated notify, the next wait is for the remaining 2000 ms, not
            // another 5000 ms.
            long tstart = System.currentTimeMillis();
            long tend = tstart + timeout;
            long remaining = tend - tstart;
            
            // notifyAll fires on every state change, and wait can return early. The condition is
            // therefore rechecked after each wakeup until the state leaves STARTED or time runs
            // out. An interrupt just leads to another pass.
            while (emulatorState == EMULATOR_STARTED
                    && remaining > 0) {
                try {
                    emulatorStateLock.wait(remaining);
                } catch (InterruptedException e) {       
                }
                
                long tcurrent = System.currentTimeMillis();
                remaining = tend - tcurrent;
            }
            
            currentState = emulatorState;
        }
        
        switch (currentState) {
            case EMULATOR_STARTED:
                // Timeout, kill emulator
                if (logger.isDebugEnabled()) {
                    logger.debug("Emulator " + deviceId 
                            + " failed to register in time!");
                }
                
                // The process is stopped before throwing, so an emulator that registers late does
                // not stay running.
                emulatorRunner.stop();
                
                throw new DeviceNotAvailableException("Emulator " + deviceId 
                        + " failed to register" + " in time!");

            case EMULATOR_REGISTERED:
                // OK..
                break;
                
            // An unregister before the wait ended counts as a failed start, just like an exit.
            case EMULATOR_UNREGISTERED:
            case EMULATOR_TERMINATED:
                throw new DeviceNotAvailableException("Emulator "
                        + deviceId + " terminated while" 
                        + " waiting for it to register!");
                
            // Not reached with the four defined states.
            default:
                break;
        }
    }
    
    /**
     * Initialize the emulator connection.
     * 
     * @throws DeviceNotAvailableException If we can't initialize the connection.
     */
    private void initEmulatorConnection() throws DeviceNotAvailableException {
        
        // Connect to emulator to be able to finish runtime initialization
        // and quit it
        try {
            getEmulatorConnectionManager().initializeConnection();
            
        } catch (ConnectionException e) {
            
            // A ConnectionException keeps its own message. Any other failure is reported with a
            // fixed message.
            throw new DeviceNotAvailableException(e.getMessage());
            
        } catch (Exception e) {
            
            throw new DeviceNotAvailableException(
                    "Failed to initialize connection with emulator " + deviceId 
                    + "! (possible runtime incompatibility)");
        }

        synchronized (emulatorStateLock) {
            // The emulator can exit or unregister while the connection is being initialised, so
            // the state is rechecked under the lock. emulatorConnected becomes true only here, on
            // success.
            if (emulatorState != EMULATOR_REGISTERED) {
                
                throw new DeviceNotAvailableException("Emulator " + deviceId + " terminated prematurely!");
            }
            
            emulatorConnected = true;
        }
    }
    
    /**
     * Free allocated port numbers.
     */
    private void freePortNumbers() {   
        
        // Used on both the failed start path and process termination. All three fields are freed
        // regardless of which reservations succeeded.
        portPool.freePortNumber(stdoutPortNumber);
        portPool.freePortNumber(stderrPortNumber);
        portPool.freePortNumber(jdwpPortNumber);
    }
    
    /**
     * Gets the device's system manager.
     * 
     * @return The device's system manager.
     * 
     * @throws Exception If we can't get the system manager.
     */
    private SystemManager getEmulatorSystemManager() throws Exception {
        
        // Open device connection and get system manager instance
        return (SystemManager) deviceConnectionManager.openDeviceConnection(deviceId)
                .findObject(SystemManager.class, 
                            SystemManager.class.getSimpleName());
    }
    
    /**
     * Gets the device's connection manager.
     * 
     * @return The device's connection manager.
     * 
     * @throws Exception If we can't get the connection manager.
     */
    private ConnectionManager getEmulatorConnectionManager() throws Exception {
        
        // Open device connection and get connection manager instance
        return (ConnectionManager) deviceConnectionManager.openDeviceConnection(deviceId)
                .findObject(ConnectionManager.class, 
                            ConnectionManager.class.getSimpleName());
    }
}
