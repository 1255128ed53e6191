/*
 * Runs a background thread that repeatedly hands every address held by a DeviceAddressManager to
 * each registered DeviceTypeDetector, printing recognition results to standard output or error. It
 * also forwards accept and remove calls to all those detectors. Configure the manager and initial
 * period before start, which launches the thread and subscribes to address events. A newly added
 * address triggers an immediate pass through detectNow, and an address losing its last reference
 * is removed from every detector. The stop flag, the request flag and the period are shared with
 * the thread under deviceDetectionLock, on which the thread also waits between passes.
 */
package com.sun.jme.toolkit.devicedetection.rmi;

import com.sun.jme.toolkit.devicedetection.api.CompositeDeviceTypeDetector;
import com.sun.jme.toolkit.devicedetection.api.DeviceAddress;
import com.sun.jme.toolkit.devicedetection.api.DeviceAddressListener;
import com.sun.jme.toolkit.devicedetection.api.DeviceAddressManager;
import com.sun.jme.toolkit.devicedetection.api.DeviceTypeDetectionListener;
import com.sun.jme.toolkit.devicedetection.api.DeviceTypeDetector;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class AutoDevTypeDetectorImpl
        implements
        AutoDevTypeDetectorImplMBean,
        CompositeDeviceTypeDetector,
        DeviceTypeDetectionListener,
        DeviceAddressListener,
        Runnable {
    /**
     * Copy-on-write lists let the detection thread iterate while detectors are added or removed
     * from other threads.
     */
    private final List<DeviceTypeDetector> deviceTypeDetectors =
            new CopyOnWriteArrayList<DeviceTypeDetector>();

    private final Set<PropertyChangeListener> propertyChangeListeners =
            new CopyOnWriteArraySet<PropertyChangeListener>();

    private final Object deviceDetectionLock = new Object();
    private final Object propertyChangeLock = new Object();

    private DeviceAddressManager deviceAddressManager;
    private Thread deviceDetectionThread;

    /**
     * Set only by stop; once true, the thread leaves its loop at the next check.
     */
    private boolean stopDetectionThread;

    /**
     * Starts true so the first loop iteration skips the wait and runs a requested pass at once.
     */
    private boolean runDeviceDetection = true;
    /**
     * A value of 0 makes the thread's wait block until detectNow or stop notifies it.
     */
    private long deviceDetectionPeriod;

    public void setDeviceAddressManager(
            DeviceAddressManager deviceAddressManager) {
        this.deviceAddressManager = deviceAddressManager;
    }

    /**
     * Written without the lock, so it is meant for configuration before start.
     */
    public void setInitialDetectionPeriod(long deviceDetectionPeriod) {
        this.deviceDetectionPeriod = deviceDetectionPeriod;
    }

    /**
     * The manager must already be set. The thread starts before the listener is registered, so no
     * detectNow call can come before the thread exists.
     */
    public void start() {
        deviceDetectionThread = new Thread(this);
        deviceDetectionThread.start();
        deviceAddressManager.addDeviceAddressListener(this);
    }

    /**
     * Must follow start. Unsubscribing first stops further detectNow calls. The flag is set under
     * the lock and notified so a waiting thread wakes instead of sleeping out its period. The join
     * returns only after any pass already in progress finishes.
     */
    public void stop() {
        deviceAddressManager.removeDeviceAddressListener(this);
        synchronized (deviceDetectionLock) {
            stopDetectionThread = true;
            deviceDetectionLock.notifyAll();
        }
        try {
            deviceDetectionThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void detectNow() {
        synchronized (deviceDetectionLock) {
            // The thread copies and clears this flag, then passes it as the reschedule argument.
            // Example: detectNow during a wait wakes the thread and gives one pass with reschedule
            // true, while timed passes use false.
            runDeviceDetection = true;
            deviceDetectionLock.notifyAll();
        }
    }

    public void setDetectionPeriod(long deviceDetectionPeriod) {
        // The outer lock orders concurrent setters so listeners see changes in sequence. The inner
        // lock is held only for the swap, so listener callbacks never block the detection thread.
        // A new period applies from the next wait, not to one already running.
        synchronized (propertyChangeLock) {
            final long previousDeviceDetectionPeriod;
            synchronized (deviceDetectionLock) {
                previousDeviceDetectionPeriod = this.deviceDetectionPeriod;
                this.deviceDetectionPeriod = deviceDetectionPeriod;
            }
            // Listeners are called only on a real change. Setting 500 twice yields one event with
            // the old and new values boxed as Long.
            if (previousDeviceDetectionPeriod != deviceDetectionPeriod) {
                final PropertyChangeEvent event = new PropertyChangeEvent(
                        this,
                        "detectionPeriod",
                        previousDeviceDetectionPeriod,
                        deviceDetectionPeriod);
                for (PropertyChangeListener propertyChangeListener : propertyChangeListeners) {
                    propertyChangeListener.propertyChange(event);
                }
            }
        }
    }

    public long getDetectionPeriod() {
        synchronized (deviceDetectionLock) {
            return deviceDetectionPeriod;
        }
    }

    public void addPropertyChangeListener(
            PropertyChangeListener propertyChangeListener) {
        propertyChangeListeners.add(propertyChangeListener);
    }

    public void removePropertyChangeListener(
            PropertyChangeListener propertyChangeListener) {
        propertyChangeListeners.remove(propertyChangeListener);
    }

    public void addDeviceTypeDetector(
            DeviceTypeDetector deviceTypeDetector) {
        deviceTypeDetectors.add(deviceTypeDetector);
    }

    public void removeDeviceTypeDetector(
            DeviceTypeDetector deviceTypeDetector) {
        deviceTypeDetectors.remove(deviceTypeDetector);
    }

    public boolean accept(DeviceAddress deviceAddress,
            boolean reschedule,
            DeviceTypeDetectionListener listener) {
        // Each detector is asked, with no early exit once one accepts. The result is true if any
        // accepted, and false for an empty list.
        boolean ret = false;
        for (DeviceTypeDetector deviceTypeDetector : deviceTypeDetectors) {
            final boolean b = deviceTypeDetector.accept(
                    deviceAddress, reschedule, listener);
            if (b) {
                ret = true;
            }
        }
        return ret;
    }

    public void remove(DeviceAddress deviceAddress) {
        for (DeviceTypeDetector deviceTypeDetector : deviceTypeDetectors) {
            deviceTypeDetector.remove(deviceAddress);
        }
    }

    public void deviceRecognized(DeviceAddress deviceAddress,
            String deviceType) {
        System.out.println("[[" + deviceType + "]]");
    }

    public void deviceRecognitionFailure(DeviceAddress deviceAddress,
            String cause) {
        System.err.println("[[" + cause + "]]");
    }

    public void deviceAddressAdded(DeviceAddress deviceAddress, int refCount) {
        detectNow();
    }

    public void deviceAddressRemoved(DeviceAddress deviceAddress,
            int refCount) {
        // A count of 0 means the manager dropped its last reference, so detectors forget the
        // address. Lower decrements keep it.
        if (refCount == 0) {
            remove(deviceAddress);
        }
    }

    public void run() {
        try {
            while (true) {
                final boolean runDeviceDetection;
                synchronized (deviceDetectionLock) {
                    // wait for the detection period unless a detection was requested
                    if (!stopDetectionThread && !this.runDeviceDetection) {
                        // Bounded by deviceDetectionPeriod and releases the lock while waiting, so
                        // detectNow and stop can notify it early.
                        deviceDetectionLock.wait(deviceDetectionPeriod);
                    }
                    if (stopDetectionThread) {
                        break;
                    }
                    // Read and cleared atomically, so several detectNow calls during one wait
                    // collapse into a single requested pass.
                    runDeviceDetection = this.runDeviceDetection;
                    this.runDeviceDetection = false;

                }
                // Fetched outside the lock so that slow detectors do not hold deviceDetectionLock
                // and block detectNow, stop or the period accessors.
                final DeviceAddress[] deviceAddresses =
                        deviceAddressManager.getDeviceAddresses();
                for (DeviceAddress deviceAddress : deviceAddresses) {
                    accept(deviceAddress, runDeviceDetection, this);
                }
            }
        } catch (InterruptedException e) {
        }
    }
}
