/*
 * Starts one emulator process, waits for it to register with the device registration manager, and
 * then opens a remote object-server connection to it. The emulator's lifecycle is an int state
 * guarded by a lock that may be shared with the connection listener. startFor reserves three
 * ports, subscribes to registration and launcher events, starts the process, blocks until
 * registration or timeout, and then initializes the remote connection manager. The registration,
 * unregistration and termination callbacks update the state and wake the waiting thread. On
 * termination the remote connection is closed, the ports are freed, a missed unregistration is
 * performed, and the registry name is unbound.
 */
package com.sun.jme.toolkit.deviceadapter.genericemulator;

import com.sun.jme.toolkit.device.connmanager.api.ConnectionException;
import com.sun.jme.toolkit.device.connmanager.api.ConnectionManager;
import com.sun.jme.toolkit.device.sysmanager.api.SystemManager;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceRegistration;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceRegistrationManager;
import com.sun.jme.toolkit.deviceRegistry.api.RuntimeLauncherListener;
import com.sun.jme.toolkit.deviceadapter.api.ConnectionListener;
import com.sun.jme.toolkit.deviceadapter.api.DeviceAdapter;
import com.sun.jme.toolkit.deviceadapter.api.DeviceNotAvailableException;
import com.sun.jme.toolkit.remoting.client.api.DeviceConnectionManager;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;
import com.sun.jme.toolkit.remoting.registry.api.RegistryService;
import com.sun.jme.toolkit.util.process.AbstractProcessRunner;
import com.sun.jme.toolkit.util.process.ProcessListener;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Represents access to an emulator that is being launched by a particular
 * {@link com.sun.jme.toolkit.deviceadapter.genericemulator.DeviceClassAdapter}.
 */
public final class EmulatorConnection implements DeviceRegistration, ProcessListener,
                                          RuntimeLauncherListener {

    /**
     * Lifecycle states. An instance starts as UNREGISTERED, and unregisteredDevice never
     * overwrites TERMINATED.
     */
    private static final int EMULATOR_TERMINATED = 0;
    private static final int EMULATOR_STARTED = 1;
    private static final int EMULATOR_REGISTERED = 2;
    private static final int EMULATOR_UNREGISTERED = 3;

    private static final Logger logger =
            Logger.getLogger(EmulatorConnection.class);

    private final DeviceRegistrationManager deviceRegistrationManager;
    private final RegistryService registryService;
    private final PortPool portPool;
    private final int deviceId;
    private final String deviceName;
    private final String[] connectArgs;
    /**
     * Ports set by startFor, passed to the emulator runner, and returned to the pool on failed
     * startup or on process termination.
     */
    private int stdoutPortNumber;
    private int stderrPortNumber;
    private int jdwpPortNumber;
    /**
     * Monitor for emulatorState and emulatorConnected, and the object that waitEmulatorRegistered
     * waits on.
     */
    private final Object emulatorStateLock;
    private int emulatorState = EMULATOR_UNREGISTERED;

    private final ConnectionListener listener;
    /**
     * Set only after initEmulatorConnection succeeds; processTerminated reads it to decide whether
     * the listener gets connectionStopped.
     */
    private boolean emulatorConnected;
    private GenericEmulatorRunner emulatorRunner;
    private DeviceClassAdapter parent;
    private final String deviceSkin;
    private final File deviceWorkdirPath;
    private DeviceConnectionManager deviceConnectionManager;
    private ObjectServerConnection deviceObjectServerConnection;
    /**
     * Set by terminated() so that waitEmulatorRegistered can report the launcher's exit code
     * instead of a generic termination message.
     */
    private boolean vmTerminated;
    private int exitCode;

    public EmulatorConnection(DeviceClassAdapter parent,
                               DeviceRegistrationManager deviceRegistrationManager,
                               RegistryService registryService,
                               PortPool portPool,
                               int deviceId, String deviceName,
                               String[] connectArgs,
                               final String deviceSkin,
                               File deviceWorkdirPath,
                               DeviceConnectionManager deviceConnectionManager,
                               ConnectionListener listener) {
        // The listener's lock is reused when it offers one, so connection-state changes and
        // emulator-state changes share one monitor; otherwise a private lock is used.
        Object stateLock = listener.getConnectionStateLock();
        if (stateLock == null) {
            stateLock = new Object();
        }
        this.parent = parent;
        this.deviceRegistrationManager = deviceRegistrationManager;
        this.registryService = registryService;
        this.portPool = portPool;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.connectArgs = connectArgs;
        this.emulatorStateLock = stateLock;
        this.deviceSkin = deviceSkin;
        this.deviceWorkdirPath = deviceWorkdirPath;
        this.deviceConnectionManager = deviceConnectionManager;
        this.listener = listener;
    }

    public void startFor(DeviceAdapter adapter) throws DeviceNotAvailableException {
        stdoutPortNumber = portPool.reservePortNumber();
        stderrPortNumber = portPool.reservePortNumber();
        jdwpPortNumber = portPool.reservePortNumber();
        // All three reservations are made before any is checked, so a failure in any of them
        // releases all three together.
        if (stdoutPortNumber == -1
                || stderrPortNumber == -1
                || jdwpPortNumber == -1) {
            freePortNumbers();
            throw new DeviceNotAvailableException("Failed to assign ports for device "
                    + deviceId + "!");
        }

        // Subscribing before the process starts means a registration event sent during startup is
        // not lost.
        deviceRegistrationManager.addDeviceManagerListener(this);
        deviceRegistrationManager.addRuntimeLauncherListener(this);

        try {
            // If the process cannot start, both subscriptions and all three ports are released
            // before the exception propagates.
            startEmulatorProcess();
        } catch (DeviceNotAvailableException e) {
            deviceRegistrationManager.removeDeviceManagerListener(this);
            deviceRegistrationManager.removeRuntimeLauncherListener(this);
            freePortNumbers();
            throw e;
        }

        try {
            waitEmulatorRegistered(adapter);
            initEmulatorConnection();
        } finally {
            // Only the launcher subscription ends here; the device-manager subscription stays
            // until processTerminated removes it.
            deviceRegistrationManager.removeRuntimeLauncherListener(this);
        }
    }

    public void stop() {
        // Valid only after startFor has created the runner.
        emulatorRunner.stop();
    }

    //------------------------------------------ implementing DeviceRegistration

    public void registeredDevice(int deviceId) {
        // Registration events arrive for every device, so events for other ids are ignored.
        if (this.deviceId != deviceId) {
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Emulator " + deviceId + " has been registered.");
        }

        synchronized (emulatorStateLock) {
            emulatorState = EMULATOR_REGISTERED;
            // Wakes waitEmulatorRegistered.
            emulatorStateLock.notifyAll();
        }
    }

    public void unregisteredDevice(int deviceId) {
        if (this.deviceId != deviceId) {
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Emulator " + deviceId + " has been unregistered.");
        }

        synchronized (emulatorStateLock) {
            // Termination is final, so a late unregistration cannot turn TERMINATED back into
            // UNREGISTERED.
            if (emulatorState != EMULATOR_TERMINATED) {
                emulatorState = EMULATOR_UNREGISTERED;
                emulatorStateLock.notifyAll();
            }
        }
    }

    //--------------------------------------------- implementing ProcessListener

    public void processTerminated(AbstractProcessRunner runner, int exitCode) {
        int emulatorState;
        boolean connected;
        // The previous state and connected flag are captured under the lock, and the slower
        // cleanup below runs outside it.
        synchronized (emulatorStateLock) {
            emulatorState = this.emulatorState;
            connected = emulatorConnected;
            this.emulatorState = EMULATOR_TERMINATED;
            emulatorStateLock.notifyAll();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Emulator " + deviceId + " process terminated with"
                    + " exit code " + exitCode);
        }

        //close the connection if any
        synchronized (this) {
            if (deviceObjectServerConnection != null) {
                deviceObjectServerConnection.close();
            }
        }

        deviceRegistrationManager.removeDeviceManagerListener(this);
        freePortNumbers();

        // A process that died while still registered never sent its own unregistration, so one is
        // sent on its behalf.
        if (emulatorState == EMULATOR_REGISTERED) {
            if (logger.isDebugEnabled()) {
                logger.debug("Emulator " + deviceId + " hasn't been"
                        + " properly unregistered!");
                logger.debug("Doing the unregistration now.");
            }
            deviceRegistrationManager.unregisteredDevice(deviceId);
        }

        // For example, device 3 is unbound under the name "device-3".
        registryService.unbind("device-" + deviceId);
        
        // The listener hears of a stop only if initEmulatorConnection had completed.
        if (connected && listener != null) {
            listener.connectionStopped(this);
        }
    }

    //------------------------------------------------------------ public methods

    public int getDeviceId() {
        return deviceId;
    }

    public int getStdoutPortNumber() {
        return stdoutPortNumber;
    }

    public int getStderrPortNumber() {
        return stderrPortNumber;
    }

    public int getJdwpPortNumber() {
        return jdwpPortNumber;
    }

    /**
     * Sends exit code 0 through the emulator's remote SystemManager, opening the connection first
     * if needed. Any failure is only logged at debug level.
     */
    public void stopEmulator() {
        try {
            getEmulatorSystemManager().exit(0);
        } catch (Exception e) {
            logger.debug("Failed to send stop to emulator "
                    + deviceId + "!");
        }
    }

    /**
     * Any exception, including a failure to open the connection, is reported as false.
     */
    public boolean checkConnection() {
        try {
            getEmulatorConnectionManager().checkConnection();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //----------------------------------------------------------- private methods

    private void startEmulatorProcess() throws DeviceNotAvailableException {
        emulatorRunner = new GenericEmulatorRunner(this);
        emulatorRunner.setDeviceId(deviceId);
        emulatorRunner.setDeviceName(deviceName);
        emulatorRunner.setConnectArgs(connectArgs);
        emulatorRunner.setDeviceSkin(deviceSkin);
        emulatorRunner.setStdoutPortNumber(stdoutPortNumber);
        emulatorRunner.setStderrPortNumber(stderrPortNumber);
        emulatorRunner.setJdwpPortNumber(jdwpPortNumber);
        emulatorRunner.setDeviceManagerRegistryID(registryService.getUniqueRegistryID());
        
        emulatorRunner.setCommandLineFileProperties(parent.getCommandLineFileProperties());
        emulatorRunner.setCommandLineStringProperties(parent.getCommandLineStringProperties());
        emulatorRunner.setCommandLine(parent.getCommandLine());
        emulatorRunner.setWorkdir(deviceWorkdirPath);

        // Holding the lock across start makes registeredDevice and processTerminated wait until
        // the state assignment below is done, so their updates come after it and are not
        // overwritten. If start throws, the state is left unchanged.
        synchronized (emulatorStateLock) {
            try {
                emulatorRunner.start();
            } catch (IOException e) {
                throw new DeviceNotAvailableException("Device "
                        + deviceId + " not available!", e);
            }

            if (emulatorState != EMULATOR_REGISTERED) {
                emulatorState = EMULATOR_STARTED;
            }
        }
    }

    private void waitEmulatorRegistered(DeviceAdapter adapter) throws DeviceNotAvailableException {
        // The timeout is in milliseconds, because it is added to System.currentTimeMillis below.
        int connectTimeout = parent.getConnectTimeout();
        
        logger.debug("Waiting for emulator to register with timeout "+connectTimeout);
        int result;
        synchronized (emulatorStateLock) {
            // Fast path: registration has already arrived and the adapter's watchdog is running,
            // so no waiting is needed.
            if ((emulatorState == EMULATOR_REGISTERED) &&
                 adapter.isDeviceConnectionWatchdogStarted()) {
                //the emulator has managed to register while we're returning from
                //startProcess; let's consider it OK
                return;
            }

            long currentTimeMillis = System.currentTimeMillis();
            long stopTimeMillis = currentTimeMillis + connectTimeout;
            // Waiting continues while the emulator has not yet registered or the adapter's
            // watchdog has not started, up to the deadline. For example, with a 5000 ms timeout
            // started at t=1000, the deadline is 6000; a wake-up at 3000 waits at most 3000 ms
            // more. Interrupts are swallowed and only shorten one wait.
            while (((emulatorState == EMULATOR_STARTED) ||
                    !adapter.isDeviceConnectionWatchdogStarted())
                    && (currentTimeMillis < stopTimeMillis)) {
                try {
                    emulatorStateLock.wait(stopTimeMillis - currentTimeMillis);
                } catch (InterruptedException e) {
                    //empty
                }
                currentTimeMillis = System.currentTimeMillis();
            }

            result = emulatorState;
        }

        // REGISTERED has no case, so it returns normally, including when the deadline passed while
        // the watchdog was still not started.
        switch (result) {
        case EMULATOR_STARTED:
            if (logger.isDebugEnabled()) {
                logger.debug("Emulator " + deviceId + " failed to register in time!");
            }
            // A timeout stops the process before failing.
            emulatorRunner.stop();
            throw new DeviceNotAvailableException("Emulator " + deviceId
                                                  + " failed to register"
                                                  + " in time!");
        case EMULATOR_TERMINATED:
        case EMULATOR_UNREGISTERED:
            // vmTerminated is set when the runtime launcher reported the exit, so its exit code is
            // shown.
            if(vmTerminated)
                throw new DeviceNotAvailableException("Process launching runtime component exited with code "+exitCode);
            throw new DeviceNotAvailableException("Emulator " + deviceId
                                                      + " terminated while"
                                                      + " waiting for it to register!");
        }
    }

    private void initEmulatorConnection() throws DeviceNotAvailableException {
        //we can't tell whether the device manager has been able to notify the
        //adapter client about the registration; so we actually need to do
        //something; we first need to initialize the connection with the
        //emulator

        try {
            // Forces the connection to be initialized from this side, because it is unknown
            // whether the device manager already informed the adapter client.
            getEmulatorConnectionManager().initializeConnection();
        } catch (ConnectionException ex) {
            // A ConnectionException keeps its message; any other exception is replaced by a
            // generic message without its cause.
            throw new DeviceNotAvailableException(ex.getMessage());
        } catch (Exception ex) {
            //usual communication exceptions
            throw new DeviceNotAvailableException("Failed to initialize"
                    + " connection with emulator " + deviceId
                    + "! (possible runtime incompatibility)");
        }

        synchronized (emulatorStateLock) {
            //if the state is no longer EMULATOR_REGISTERED, the emulator
            //terminated in the meantime - throw an exception
            if (emulatorState != EMULATOR_REGISTERED) {
                throw new DeviceNotAvailableException("Emulator "
                        + deviceId + " terminated prematurely!");
            }
            emulatorConnected = true;
        }
    }

    private void freePortNumbers() {
        // Called on every exit path once ports were requested, including when some reservations
        // returned -1.
        portPool.freePortNumber(stdoutPortNumber);
        portPool.freePortNumber(stderrPortNumber);
        portPool.freePortNumber(jdwpPortNumber);
    }

    private SystemManager getEmulatorSystemManager() throws Exception {
        // Remote objects are looked up by interface and simple class name, for example
        // "SystemManager".
        return (SystemManager) getDeviceObjectServerConnection().findObject(
                SystemManager.class, SystemManager.class.getSimpleName());
    }

    private ConnectionManager getEmulatorConnectionManager() throws Exception {
        return (ConnectionManager) getDeviceObjectServerConnection().findObject(
                ConnectionManager.class, ConnectionManager.class.getSimpleName());
    }

    private synchronized ObjectServerConnection getDeviceObjectServerConnection() throws Exception {
        // Opened lazily on first use and then cached; processTerminated closes it.
        if (deviceObjectServerConnection == null) {
            deviceObjectServerConnection =
                    deviceConnectionManager.openDeviceConnection(deviceId);
        }
        return deviceObjectServerConnection;
    }
    //--------------------------------------- implementing RuntimeLauncherListener

    public void terminated(int deviceId, int exitCode) {
        // Launcher events arrive for every device, so other ids are ignored.
        if(this.deviceId != deviceId) return;
        
        // The exit code and flag are recorded before processTerminated wakes the waiting thread,
        // so waitEmulatorRegistered sees them when it builds its exception.
        this.exitCode = exitCode;
        vmTerminated = true;
        
        processTerminated(emulatorRunner, exitCode);
    }
}
