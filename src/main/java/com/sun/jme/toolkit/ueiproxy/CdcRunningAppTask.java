package com.sun.jme.toolkit.ueiproxy;

import com.sun.jme.toolkit.device.cdcappmanager.api.CdcAppEventListener;
import com.sun.jme.toolkit.device.cdcappmanager.api.CdcAppManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Keeps track of a running Personal Profile application.
 * Monitors running application on a device and notifies
 * task manager when it finishes.
 *
 * @see com.sun.jme.toolkit.ueiproxy.TaskManager
 */
public final class CdcRunningAppTask
        extends Task
        implements CdcAppEventListener, DeviceControllerListener {
    
    private static final Logger LOGGER = Logger.getLogger(CdcRunningAppTask.class);

    private final DeviceController deviceController;
    private final CdcAppManager applicationManager;

    private int applicationId;
    private boolean unknownApplicationId;
    private boolean finished;

    /**
     * Ids of applications terminated before setApplicationId. The list is set to null there and is
     * not used afterwards.
     */
    private List<String> tmpStoppedAppIds;

    /**
     * Construct a running Personal Profile application task. It's supposed that the application has just been launched.
     *
     * @param deviceController
     * @param applicationManager
     * @throws UeiProxyException
     */
    public CdcRunningAppTask(DeviceController deviceController, CdcAppManager applicationManager)
            throws UeiProxyException {
        this.deviceController = deviceController;
        this.applicationManager = applicationManager;
        this.unknownApplicationId = true;
        this.tmpStoppedAppIds = new ArrayList<String>(0);
        // Registered before the application is launched so no termination event is missed.
        // showDeviceOutput is undone in finishAndNotify.
        deviceController.registerCallback("CdcAppManager", CdcAppEventListener.class,
                this, "addCdcAppEventListener", "removeCdcAppEventListener");
        deviceController.addListener(this);
        deviceController.showDeviceOutput();
    }

    /**
     * Stops the task. This method just stops listening for application stop callbacks.
     */
    @Override
    public void stop() {
        // Nothing is stopped on the device. Only the callback, the listener and the device output
        // are released.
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
            wasStopped = tmpStoppedAppIds.contains(Integer.toString(applicationId));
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
     */
    public void handleCdcAppEvent(String appId) {
        boolean terminated = false;
        synchronized (this) {
            if (unknownApplicationId) {
                tmpStoppedAppIds.add(appId);
            } else if (appId.equals(Integer.toString(applicationId))) {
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
            // The test-and-set under the lock makes teardown and notifyFinished run exactly once,
            // whichever of stop, disconnect or a terminate event comes first. The device calls
            // then run outside the lock.
            callbackFinished = this.finished;
            this.finished = true;
        }
        if (!callbackFinished) {
            deviceController.hideDeviceOutput();
            deviceController.unregisterCallback("CdcAppManager", this);
            deviceController.removeListener(this);
            notifyFinished();
        }
    }
}
