package com.sun.jme.toolkit.ueiproxy;

import com.sun.jme.toolkit.device.appmanager.api.AppEventListener;
import com.sun.jme.toolkit.device.appmanager.api.AppManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Task tracking a MIDlet running on a CLDC device.
 */
public final class CldcRunningAppTask extends Task implements AppEventListener, DeviceControllerListener {
    /**
     * The logger.
     */
    private final static Logger LOGGER = Logger.getLogger(CldcRunningAppTask.class);
    /**
     * AppManager service instance.
     */
    private final AppManager applicationManager;
    /**
     * Controller of the device the MIDlet runs on.
     */
    private final DeviceController deviceController;
    /**
     * Id of the running application, as the device's events give it.
     */
    private int applicationId;
    /**
     * Set when the device reports an error while installing or starting the MIDlet.
     */
    private boolean errorWhileStartingMIDlet;
    /**
     * Running task descriptor.
     */
    private TaskDescriptor task;
    /**
     * True when all started tasks were finished.
     */
    private volatile boolean finished;
    /**
     * This flag ensures that task will be finished only once.
     */
    private AtomicBoolean finishOnce = new AtomicBoolean();
    
    /**
     * Returns class name of the running MIDlet.
     *
     * @return Class name of the running thread or null.
     */
    public String getClassName() {
        // Null until a task-started event for this task's URL arrives.
        if (task == null) {
            return null;
        }
        return task.getClassName();
    }
    
    /**
     * Suite download URL.
     */
    private String url;

    /**
     * Initializes created proxy service task.
     *
     * @param deviceController  device controller for which this task is executing
     * @param applicationManager AppManager JME service
     * @param url               suite download URL, may be null
     * @throws UeiProxyException if callback to AppManager can not be registered
     */
    public CldcRunningAppTask(DeviceController deviceController, AppManager applicationManager, String url) throws UeiProxyException {
        this.deviceController = deviceController;
        this.applicationManager = applicationManager;
        this.url = url;
        // The listener, callback and device output set up here are released once, in
        // finishAndNotify.
        deviceController.registerCallback("AppManager", AppEventListener.class, this, "addAppEventListener",
                "removeAppEventListener");
        deviceController.addListener(this);
        deviceController.showDeviceOutput();
    }
    
    
    /**
     * Used when the URL is known only after construction, as in runMIDletSuite.
     */
    public void setUrl(String _url) {
        this.url = _url;
    }
    
    
    @Override
    public synchronized void stop() {
        // A stop request is sent only while unfinished and once a task descriptor is known.
        // Cleanup runs in every case.
        if (!finished) {
            if (task!=null) {
                try {
                    // Failures are logged and not rethrown, so that cleanup still happens.
                    applicationManager.stopMIDletSuite(task.getName(), task.getVendor(), task.getClassName());
                } catch (Exception e) {
                    LOGGER.error("Failed to stop application " + applicationId + " on device " + deviceController.getDeviceId(), e);
                }
            }
        }
        finishAndNotify();
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    public void handleAppEvent(int type, String arg1, int arg2) {
        // Only arg2 is checked; the event type is ignored.
        if (515==arg2) {
            errorWhileStartingMIDlet = true;
        }
    }

    public synchronized void handleAmsEvent(byte[] arg, int eventType) {
        switch (eventType) {
            case 10: // install error
                String url = AppManagerHelper.getUrl(arg);
                if (url!=null && url.equals(this.url)) {
                    errorWhileStartingMIDlet = true;
                    finishAndNotify();
                }
                break;
            case 12:
            // Both codes record the task descriptor when its URL matches this task's URL. A later
            // match replaces the earlier descriptor.
            case 258:
                TaskDescriptor taskDescriptor = TaskDescriptor.deserialize(arg);
                if (this.url!=null && this.url.equals(taskDescriptor.getUrl())) {
                    task = taskDescriptor;
                }
                break;
            case 513: // task destroyed
                TaskDescriptor destroyedDescriptor = TaskDescriptor.deserialize(arg);
                if (destroyedDescriptor!=null) {
                    // The task finishes only when the destroyed task has the recorded key.
                    if (task!=null && task.getKey().equals(destroyedDescriptor.getKey())) {
                        finishAndNotify();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void deviceDisconnected(DeviceController controller) {
        // On disconnect the task finishes without a stop request.
        finishAndNotify();
    }

    @Override
    public void controllerStopped(DeviceController controller) {
    }
    
    private void finishAndNotify() {

        // Several threads may finish the task, so finish it only once.
        if (!finishOnce.compareAndSet(false,true)) {
            return;
        }
        deviceController.hideDeviceOutput();
        deviceController.unregisterCallback("AppManager", this);
        deviceController.removeListener(this);
        // Set only after unregistering, just before listeners are notified.
        finished = true;
        notifyFinished();
    }
    
}
