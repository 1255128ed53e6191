/*
 * Runs every registered device type detector against the device addresses held by a device address
 * manager, both on a background thread and on demand. start() launches the thread and subscribes
 * to the manager. The thread waits on deviceDetectionLock for the detection period or for a
 * wake-up, then offers each current address to accept(), which asks all detectors and reports a
 * failure when none accepts. An address the manager adds is detected alone through
 * detectNow(address) on a short-lived thread, with progress sent to a separate set of
 * single-device listeners. The manager and the initial period must be set before start(), and
 * stop() waits for the thread to end.
 */
package com.sun.jme.toolkit.devicedetection.rmi;

import com.sun.jme.toolkit.devicedetection.api.CompositeDeviceTypeDetector;
import com.sun.jme.toolkit.devicedetection.api.DetectionProcessListener;
import com.sun.jme.toolkit.devicedetection.api.DetectionProcessNotifier;
import com.sun.jme.toolkit.devicedetection.api.DeviceAddress;
import com.sun.jme.toolkit.devicedetection.api.DeviceAddressListener;
import com.sun.jme.toolkit.devicedetection.api.DeviceAddressManager;
import com.sun.jme.toolkit.devicedetection.api.DeviceTypeDetector;
import com.sun.jme.toolkit.devicedetection.api.VerbosityLevel;
import com.sun.kvem.util.ToolkitResources;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

/**
 * The {@link DeviceAddressListener} implementation which defers device
 * detection to a list of {@link DeviceTypeDetector}s.
 */
public final class AutoDevTypeDetectorImpl implements AutoDevTypeDetectorImplMBean, CompositeDeviceTypeDetector, DetectionProcessListener, DetectionProcessNotifier, DeviceAddressListener, Runnable {

    private static final Logger LOGGER = Logger.getLogger(AutoDevTypeDetectorImpl.class);

    /**
     * Source tag for the failures this class reports itself, as opposed to the messages detectors
     * report through it.
     */
    private static final String REPORT_SRC = "AUT";

    /**
     * Detectors in the order they were added; accept() and remove() walk them in that order.
     */
    private final List<DeviceTypeDetector> deviceTypeDetectors;

    private final Set<PropertyChangeListener> propertyChangeListeners;

    /**
     * Listeners for the full passes of the background thread; they also get the detectors' reports
     * during those passes, because this object is passed to the detectors as their process
     * listener.
     */
    private final Set<DetectionProcessListener> detectionProcessListeners;

    /**
     * Fan-out used only by detectNow(address), so single-address detections reach their own
     * listener set instead of the full-pass listeners.
     */
    private SingleDeviceDetectionProcessListener singleDeviceDetectionProcessListener;

    /**
     * Guards the period and the two thread flags, is the monitor the background thread waits on,
     * and is held around every accept() call in this class, so a single-address detection and a
     * full pass never run detectors at the same time.
     */
    private final Object deviceDetectionLock;

    /**
     * Held across a whole setDetectionPeriod() call so that concurrent setters fire their change
     * events one at a time and in the order the values were stored.
     */
    private final Object propertyChangeLock;

    private DeviceAddressManager deviceAddressManager;

    private Thread deviceDetectionThread;

    /**
     * Set by stop(); it is checked after each wait, so the thread returns before it starts another
     * pass.
     */
    private boolean stopDetectionThread;

    /**
     * True asks the thread for an immediate pass, and its value is also passed to the detectors as
     * deepSearch. Starting true makes the first pass run as soon as the thread starts, with deep
     * search.
     */
    private boolean runDeviceDetection;

    /**
     * Milliseconds the thread waits between passes. Object.wait treats 0 as no timeout, so with a
     * period of 0 passes run only when detectNow() wakes the thread.
     */
    private long deviceDetectionPeriod;

    public AutoDevTypeDetectorImpl() {

        this.deviceTypeDetectors = new LinkedList<DeviceTypeDetector>();
        this.propertyChangeListeners = new CopyOnWriteArraySet<PropertyChangeListener>();
        this.detectionProcessListeners = new CopyOnWriteArraySet<DetectionProcessListener>();
        this.singleDeviceDetectionProcessListener = new SingleDeviceDetectionProcessListener();

        this.deviceDetectionLock = new Object();
        this.propertyChangeLock = new Object();

        this.runDeviceDetection = true;
    }

    public void setDeviceAddressManager(DeviceAddressManager deviceAddressManager) {

        this.deviceAddressManager = deviceAddressManager;
    }

    /**
     * Sets the period without the lock and without a change event, which suits setup before
     * start(); later changes go through setDetectionPeriod().
     */
    public void setInitialDetectionPeriod(long deviceDetectionPeriod) {

        this.deviceDetectionPeriod = deviceDetectionPeriod;
    }

    public void start() {

        this.deviceDetectionThread = new Thread(this, "Device type detector");

        this.deviceDetectionThread.start();

        // Needs setDeviceAddressManager() to have been called first; the background thread started
        // above also reads the manager on its first pass.
        this.deviceAddressManager.addDeviceAddressListener(this);
    }

    public void stop() {

        // Unsubscribes first so the manager starts no new per-address detection threads for this
        // object; threads already started can still run detectNow(address).
        this.deviceAddressManager.removeDeviceAddressListener(this);

        synchronized (this.deviceDetectionLock) {

            // The flag is set and the thread is woken under the lock it waits on, so the wake-up
            // cannot fall between its flag check and its wait.
            this.stopDetectionThread = true;

            this.deviceDetectionLock.notifyAll();
        }
        try {
            // Blocks until run() returns; a pass already in progress finishes first, because the
            // flag is checked only between passes.
            this.deviceDetectionThread.join();

        } catch (InterruptedException e) {

            e.printStackTrace();
        }
    }

    /**
     * Offers one address to the detectors with deepSearch false, bracketed by started and finished
     * events sent to the single-device listeners only; a null address is ignored.
     */
    public void detectNow(final DeviceAddress address) {

        if (address == null) {
            return;
        }
        // Holding deviceDetectionLock keeps this run from overlapping the background thread's
        // accept() calls, and another detectNow(address) waits here until this one ends.
        synchronized (this.deviceDetectionLock) {

            this.singleDeviceDetectionProcessListener.notifyDetectionStarted();

            if (!accept(address, false, this.singleDeviceDetectionProcessListener)) {

                // This failure goes through this object's reportFailure, so it is logged and
                // reaches the full-pass listeners, not the single-device listeners.
                reportFailure(address, VerbosityLevel.LOW, REPORT_SRC, ToolkitResources.getString("DEVICE_DETECTION.NO_COMPATIBLE_RUNTIME")); //$NON-NLS-1$
            }
            this.singleDeviceDetectionProcessListener.notifyDetectionFinished();
        }
    }

    /**
     * Requests an immediate pass with deepSearch true and returns at once. If a pass is running,
     * the flag stays set and the next pass starts as soon as the current one ends.
     */
    public void detectNow() {

        synchronized (this.deviceDetectionLock) {

            this.runDeviceDetection = true;

            this.deviceDetectionLock.notifyAll();
        }
    }

    public void setDetectionPeriod(final long deviceDetectionPeriod) {

        synchronized (this.propertyChangeLock) {

            final long oldPeriod;

            synchronized (this.deviceDetectionLock) {

                oldPeriod = this.deviceDetectionPeriod;

                // The background thread's current wait keeps its old timeout; the new period
                // applies from its next wait.
                this.deviceDetectionPeriod = deviceDetectionPeriod;
            }
            // Only a real change fires an event. Listeners run on the caller's thread outside
            // deviceDetectionLock but still inside propertyChangeLock.
            if (oldPeriod != deviceDetectionPeriod) {

                PropertyChangeEvent event = new PropertyChangeEvent(this, "detectionPeriod", oldPeriod, deviceDetectionPeriod); //$NON-NLS-1$

                for (PropertyChangeListener listener : this.propertyChangeListeners) {

                    listener.propertyChange(event);
                }
            }
        }
    }

    public long getDetectionPeriod() {

        // Reading under deviceDetectionLock means this call waits while a detector call is in
        // progress.
        synchronized (this.deviceDetectionLock) {

            return this.deviceDetectionPeriod;
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {

        this.propertyChangeListeners.add(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {

        this.propertyChangeListeners.remove(listener);
    }

    /**
     * Adds the given {@link DeviceTypeDetector}.
     *
     * @param deviceTypeDetector the detector to be added
     */
    public void addDeviceTypeDetector(final DeviceTypeDetector deviceTypeDetector) {

        this.deviceTypeDetectors.add(deviceTypeDetector);
    }

    /**
     * Removes the given {@link DeviceTypeDetector}.
     *
     * @param deviceTypeDetector the detector to be removed
     */
    public void removeDeviceTypeDetector(final DeviceTypeDetector deviceTypeDetector) {

        this.deviceTypeDetectors.remove(deviceTypeDetector);
    }

    /**
     * The method will return <code>true</code> if <b>at least one</b> detector
     * in the list accepted the address. Otherwise returns <code>false</code>.
     *
     * @param deviceAddress the device address
     * @return <code>true</code> if the at least one {@link DeviceTypeDetector}
     * in the list accepted the address. Otherwise <code>false</code>
     */
    public boolean accept(final DeviceAddress deviceAddress, final boolean deepSearch, final DetectionProcessListener processListener) {

        boolean accept = false;

        // No early exit: every detector sees the address even after one has accepted it, and the
        // result is the OR of their answers. With no detectors the result is false.
        for (DeviceTypeDetector deviceTypeDetector : this.deviceTypeDetectors) {

            if (deviceTypeDetector.accept(deviceAddress, deepSearch, processListener)) {

                accept = true;
            }
        }
        return accept;
    }

    /**
     * Notifies all registered {@link DeviceTypeDetector}s.
     *
     * @param deviceAddress the device address
     */
    public void remove(final DeviceAddress deviceAddress) {

        // The removal goes to every detector, whichever one accepted the address.
        for (DeviceTypeDetector deviceTypeDetector : this.deviceTypeDetectors) {

            deviceTypeDetector.remove(deviceAddress);
        }
    }

    // DeviceAddressListener

    /*
     * (non-Javadoc)
     * @see com.sun.jme.toolkit.devicedetection.api.DeviceAddressListener#deviceAddressAdded(com.sun.jme.toolkit.devicedetection.api.DeviceAddress, int)
     */
    @Override
    public void deviceAddressAdded(final DeviceAddress deviceAddress, final int refCount) {

        // Detection runs on a new thread so the manager's notifying call returns without waiting
        // for deviceDetectionLock, which a pass or another single detection may hold. It runs for
        // every add, including those that only raise the count above 1.
        new Thread() {

            @Override
            public void run() {

                detectNow(deviceAddress);
            }
        }.start();
    }

    /*
     * (non-Javadoc)
     * @see com.sun.jme.toolkit.devicedetection.api.DeviceAddressListener#deviceAddressRemoved(com.sun.jme.toolkit.devicedetection.api.DeviceAddress, int)
     */
    @Override
    public void deviceAddressRemoved(final DeviceAddress deviceAddress, final int refCount) {

        // Detectors forget the address only once its last reference is gone; decrements to a
        // positive count are ignored.
        if (refCount == 0) {

            remove(deviceAddress);
        }
    }

    // Runnable

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {

        try {
            for (;;) {

                final boolean deviceDetection;

                synchronized (this.deviceDetectionLock) {

                    // Waits only when neither flag is set, so a pending detectNow() or stop() is
                    // acted on at once. The wait ends on timeout, on notifyAll or spuriously, and
                    // each case leads to a pass unless stop was requested. Example: with a period
                    // of 5000, passes run with deepSearch false about 5 seconds apart, plus the
                    // time each pass takes.
                    if (!this.stopDetectionThread && !this.runDeviceDetection) {

                        this.deviceDetectionLock.wait(this.deviceDetectionPeriod);
                    }
                    if (this.stopDetectionThread) {

                        return;
                    }
                    // The request is copied and cleared under the lock, so a detectNow() that
                    // arrives during the pass sets the flag again and causes the next pass to
                    // start without waiting.
                    deviceDetection = this.runDeviceDetection;

                    this.runDeviceDetection = false;
                }
                // Listeners get started and finished around each full pass, even when there are no
                // addresses.
                notifyDetectionStarted();

                // Iterates a snapshot array; an address added during the pass is handled by its
                // own per-address thread or by the next pass.
                for (DeviceAddress deviceAddress : this.deviceAddressManager.getDeviceAddresses()) {
                    boolean accept = false;

                    synchronized (this.deviceAddressManager) {

                        // Re-reads the manager's list so that an address removed since the
                        // snapshot is not offered to the detectors; for such an address accept
                        // stays false.
                        if (Arrays.asList(this.deviceAddressManager.getDeviceAddresses()).contains(deviceAddress)) {

                            synchronized (this.deviceDetectionLock) {

                                // Passing this object as the listener routes detector reports
                                // through the synchronized report methods below, then to the
                                // full-pass listeners.
                                accept = accept(deviceAddress, deviceDetection, this);
                            }
                        }
                    }
                    if (!accept) {

                        reportFailure(deviceAddress, VerbosityLevel.LOW, REPORT_SRC, ToolkitResources.getString("DEVICE_DETECTION.NO_COMPATIBLE_RUNTIME")); //$NON-NLS-1$
                    }
                }
                notifyDetectionFinished();
            }
        } catch (InterruptedException e) {

        }
    }

    // DetectionProcessNotifier

    /*
     * (non-Javadoc)
     * @see com.sun.jme.toolkit.devicedetection.api.DetectionProcessNotifier#notifyDetectionStarted()
     */
    @Override
    public synchronized void notifyDetectionStarted() {

        // Synchronized on this object, like the report methods, so events from different threads
        // reach each listener one at a time.
        for (DetectionProcessListener detectionProcessListener : this.detectionProcessListeners) {

            detectionProcessListener.notifyDetectionStarted();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.sun.jme.toolkit.devicedetection.api.DetectionProcessNotifier#notifyDetectionFinished()
     */
    @Override
    public synchronized void notifyDetectionFinished() {

        for (DetectionProcessListener detectionProcessListener : this.detectionProcessListeners) {

            detectionProcessListener.notifyDetectionFinished();
        }
    }

    // DetectionProcessListener

    /*
     * (non-Javadoc)
     * @see com.sun.jme.toolkit.devicedetection.api.DetectionProcessListener#reportSuccess(com.sun.jme.toolkit.devicedetection.api.DeviceAddress, com.sun.jme.toolkit.devicedetection.api.VerbosityLevel, java.lang.String, java.lang.String)
     */
    @Override
    public synchronized void reportSuccess(final DeviceAddress deviceAddress, final VerbosityLevel verbosityLevel, final String source, final String message) {

        // Each report is logged at trace level with a prefix, "(+)" for success, "(-)" for failure
        // and "(=)" for progress, followed by the source tag and the address.
        LOGGER.trace("(+) " + source + " [" + deviceAddress + "]: " + message);

        for (DetectionProcessListener detectionProcessListener : this.detectionProcessListeners) {

            detectionProcessListener.reportSuccess(deviceAddress, verbosityLevel, source, message);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.sun.jme.toolkit.devicedetection.api.DetectionProcessListener#reportFailure(com.sun.jme.toolkit.devicedetection.api.DeviceAddress, com.sun.jme.toolkit.devicedetection.api.VerbosityLevel, java.lang.String, java.lang.String)
     */
    @Override
    public synchronized void reportFailure(final DeviceAddress deviceAddress, final VerbosityLevel verbosityLevel, final String source, final String message) {

        LOGGER.trace("(-) " + source + " [" + deviceAddress + "]: " + message);

        for (DetectionProcessListener detectionProcessListener : this.detectionProcessListeners) {

            // Forwarded unchanged to every full-pass listener after logging.
            detectionProcessListener.reportFailure(deviceAddress, verbosityLevel, source, message);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.sun.jme.toolkit.devicedetection.api.DetectionProcessListener#reportProgress(com.sun.jme.toolkit.devicedetection.api.DeviceAddress, com.sun.jme.toolkit.devicedetection.api.VerbosityLevel, java.lang.String, java.lang.String)
     */
    @Override
    public synchronized void reportProgress(final DeviceAddress deviceAddress, final VerbosityLevel verbosityLevel, final String source, final String message) {

        LOGGER.trace("(=) " + source + " [" + deviceAddress + "]: " + message);

        for (DetectionProcessListener detectionProcessListener : this.detectionProcessListeners) {

            detectionProcessListener.reportProgress(deviceAddress, verbosityLevel, source, message);
        }
    }

    /**
     * The copy-on-write set ignores a duplicate listener and allows adding or removing while
     * events are being sent.
     */
    public void addDetectionProcessListener(final DetectionProcessListener detectionProcessListener) {

        this.detectionProcessListeners.add(detectionProcessListener);
    }

    public void removeDetectionProcessListener(final DetectionProcessListener detectionProcessListener) {

        this.detectionProcessListeners.remove(detectionProcessListener);
    }

    /**
     * These listeners hear only detectNow(address) runs, not the background passes.
     */
    public void addSingleDeviceDetectionProcessListener(final DetectionProcessListener detectionProcessListener) {

        this.singleDeviceDetectionProcessListener.addSingleDeviceDetectionProcessListener(detectionProcessListener);
    }

    public void removeSingleDeviceDetectionProcessListener(final DetectionProcessListener detectionProcessListener) {

        this.singleDeviceDetectionProcessListener.removeSingleDeviceDetectionProcessListener(detectionProcessListener);
    }

    /**
     * The {@link SingleDeviceDetectionProcessListener} class is a
     * {@link DetectionProcessListener} used for the detection of a single
     * device address. It broadcasts all the information to the
     * DetectionProcessListeners registered through the
     * {@link AutoDevTypeDetectorImpl#addSingleDeviceDetectionProcessListener}
     * method.
     */
    private static class SingleDeviceDetectionProcessListener implements DetectionProcessListener {

        /**
         * Copy-on-write so listeners can be added or removed from other threads while a detection
         * iterates the set; unlike the outer class, these methods are not synchronized.
         */
        private final Set<DetectionProcessListener> detectionProcessListeners;

        SingleDeviceDetectionProcessListener() {

            this.detectionProcessListeners = new CopyOnWriteArraySet<DetectionProcessListener>();
        }

        /*
         * (non-Javadoc)
         * @see com.sun.jme.toolkit.devicedetection.api.DetectionProcessListener#notifyDetectionStarted()
         */
        @Override
        public void notifyDetectionStarted() {

            // Plain fan-out with no logging; the outer detectNow(address) calls this and the
            // finished event around each single-address run.
            for (DetectionProcessListener detectionProcessListener : this.detectionProcessListeners) {

                detectionProcessListener.notifyDetectionStarted();
            }
        }

        /*
         * (non-Javadoc)
         * @see com.sun.jme.toolkit.devicedetection.api.DetectionProcessListener#notifyDetectionFinished()
         */
        @Override
        public void notifyDetectionFinished() {

            for (DetectionProcessListener detectionProcessListener : this.detectionProcessListeners) {

                detectionProcessListener.notifyDetectionFinished();
            }
        }

        /*
         * (non-Javadoc)
         * @see com.sun.jme.toolkit.devicedetection.api.DetectionProcessListener#reportSuccess(com.sun.jme.toolkit.devicedetection.api.DeviceAddress, com.sun.jme.toolkit.devicedetection.api.VerbosityLevel, java.lang.String, java.lang.String)
         */
        @Override
        public void reportSuccess(final DeviceAddress deviceAddress, final VerbosityLevel verbosityLevel, final String source, final String message) {

            for (DetectionProcessListener detectionProcessListener : this.detectionProcessListeners) {

                detectionProcessListener.reportSuccess(deviceAddress, verbosityLevel, source, message);
            }
        }

        /*
         * (non-Javadoc)
         * @see com.sun.jme.toolkit.devicedetection.api.DetectionProcessListener#reportFailure(com.sun.jme.toolkit.devicedetection.api.DeviceAddress, com.sun.jme.toolkit.devicedetection.api.VerbosityLevel, java.lang.String, java.lang.String)
         */
        @Override
        public void reportFailure(final DeviceAddress deviceAddress, final VerbosityLevel verbosityLevel, final String source, final String message) {

            for (DetectionProcessListener detectionProcessListener : this.detectionProcessListeners) {

                detectionProcessListener.reportFailure(deviceAddress, verbosityLevel, source, message);
            }
        }

        /*
         * (non-Javadoc)
         * @see com.sun.jme.toolkit.devicedetection.api.DetectionProcessListener#reportProgress(com.sun.jme.toolkit.devicedetection.api.DeviceAddress, com.sun.jme.toolkit.devicedetection.api.VerbosityLevel, java.lang.String, java.lang.String)
         */
        @Override
        public void reportProgress(final DeviceAddress deviceAddress, final VerbosityLevel verbosityLevel, final String source, final String message) {

            for (DetectionProcessListener detectionProcessListener : this.detectionProcessListeners) {

                detectionProcessListener.reportProgress(deviceAddress, verbosityLevel, source, message);
            }
        }

        public void addSingleDeviceDetectionProcessListener(final DetectionProcessListener detectionProcessListener) {

            this.detectionProcessListeners.add(detectionProcessListener);
        }

        public void removeSingleDeviceDetectionProcessListener(final DetectionProcessListener detectionProcessListener) {

            this.detectionProcessListeners.remove(detectionProcessListener);
        }
    }
}
