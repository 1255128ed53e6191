package com.sun.jme.toolkit.ueiproxy;

import com.sun.jme.toolkit.device.appmanager.api.AppEventListener;
import com.sun.jme.toolkit.device.appmanager.api.AppManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Keeps track of a running MIDlet suite. Monitors running
 * MIDlets on a device and notifies task manager when MIDlet
 * for which this task is associated has finished.
 *
 * @see com.sun.jme.toolkit.ueiproxy.TaskManager
 */
public final class CldcRunningAppTask
        extends Task
        implements AppEventListener, DeviceControllerListener {
    
    private static final Logger LOGGER = Logger.getLogger(CldcRunningAppTask.class);

    private final DeviceController deviceController;
    private final AppManager applicationManager;

    private int applicationId;
    private boolean unknownApplicationId;
    private boolean finished;

    /**
     * Ids of suites terminated before setApplicationId. The list is set to null there and is not
     * used afterwards.
     */
    private List<Integer> tmpStoppedAppIds;

    /**
     * Construct a running MIDlet suite task. It's supposed that a suite has just been launched.
     *
     * @param deviceController
     * @param applicationManager
     * @throws UeiProxyException
     */
    public CldcRunningAppTask(DeviceController deviceController, AppManager applicationManager)
            throws UeiProxyException {
        this.deviceController = deviceController;
        this.applicationManager = applicationManager;
        this.unknownApplicationId = true;
        this.tmpStoppedAppIds = new ArrayList<Integer>(0);
        // Registered before the suite is launched so no termination event is missed.
        // showDeviceOutput is undone in finishAndNotify.
        deviceController.registerCallback("AppManager", AppEventListener.class,
                this, "addAppEventListener", "removeAppEventListener");
        deviceController.addListener(this);
        deviceController.showDeviceOutput();
    }

    /**
     * Stops the task. Shutdown suite on device and stops listening for MIDlet exit callbacks.
     */
    @Override
    public void stop() {
        boolean needToStop;
        synchronized (this) {
            // The device is asked to stop the suite only when its id is known and the task has not
            // finished. Otherwise this only detaches.
            needToStop = !finished && !unknownApplicationId;
        }
        if (needToStop) {
            try {
                applicationManager.stopMIDletSuite(applicationId, null);
            } catch (Exception e) {
                LOGGER.error("Failed to stop application " + applicationId +
                             " on device " + deviceController.getDeviceId(), e);
            }
        }
        finishAndNotify();
    }

    /**
     * Returns whether this task finished its work.
     *
     * @return true if the task finished its work, false otherwise.
     */
    @Override
    public synchronized boolean isFinished() {
        return finished;
    }

    /**
     * Set id of the running application. It's used to filter unrelated terminate events.
     *
     * @param applicationId Id of the running application.
     */
    public void setApplicationId(int applicationId) {
        boolean wasStopped;
        synchronized (this) {
            // contains boxes the int and compares by value.
            wasStopped = tmpStoppedAppIds.contains(applicationId);
            // setApplicationId must be called at most once: a second call would hit the null
            // buffer.
            tmpStoppedAppIds = null;
            this.applicationId = applicationId;
            this.unknownApplicationId = false;
        }
        if (wasStopped) {
            finishAndNotify();
        }
    }

    /**
     * Called when an application becomes terminated.
     *
     * @param appId
     * @param eventType Type of the event. Only 513 (MIDlet termination) is handled.
     */
    public void handleAppEvent(int appId, int eventType) {
        // Other event types are dropped, even before the id is known, so the buffer holds only
        // terminated ids.
        if (eventType != 513) {
            return;
        }
        boolean terminated = false;
        synchronized (this) {
            if (unknownApplicationId) {
                tmpStoppedAppIds.add(appId);
            } else if (applicationId == appId) {
                terminated = true;
            }
        }
        if (terminated) {
            finishAndNotify();
        }
    }

    /* Device listener */

    public void deviceDisconnected(DeviceController deviceController) {
        finishAndNotify();
    }

    public void controllerStopped(DeviceController deviceController) {
    }

    /* Internal */

    private void finishAndNotify() {
        boolean callbackFinished;
        synchronized (this) {
            // The test-and-set makes teardown and notifyFinished run exactly once, whichever of
            // stop, disconnect or a termination event wins.
            callbackFinished = this.finished;
            this.finished = true;
        }
        if (!callbackFinished) {
            deviceController.hideDeviceOutput();
            deviceController.unregisterCallback("AppManager", this);
            deviceController.removeListener(this);
            notifyFinished();
        }
    }
}
