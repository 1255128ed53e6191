/*
 * Starts a CDC application with a class name, arguments and properties, then registers a
 * CdcRunningAppTask with the shared TaskManager so the application's termination is tracked. The
 * task is created before the start so no termination event is missed.
 */
package com.sun.jme.toolkit.ueiproxy;

import com.sun.jme.toolkit.device.cdcappmanager.api.CdcAppManager;

public final class CdcAppManagerHelper {

    private TaskManager taskManager;

    public void setTaskManager(TaskManager taskManager) {
        this.taskManager = taskManager;
    }

    public void startCdcApplication(DeviceController deviceController,
                                    CdcAppManager cdcAppManager, String appClass,
                                    String[] args, String[] props) throws UeiProxyException {
        CdcRunningAppTask task = new CdcRunningAppTask(
                deviceController, cdcAppManager);
        try {
            int appId = cdcAppManager.startCdcApplication(appClass, args, props);
            task.setApplicationId(appId);
            taskManager.addTask(task);
        } catch (RuntimeException e) {
            // Stopping here only releases the task's callbacks; it does not stop anything on the
            // device.
            task.stop();
            throw new UeiProxyException("Failed to start application!", e);
        }
    }
}
