/*
 * Drives MIDlet suite operations on one device through an AppManager (execute, run, install,
 * remove and launching the autotester) and turns every failure into a UeiProxyException. A suite
 * path that is not an http URL is served by a temporary ServerRunner at the device's host address,
 * and that server is stopped once the AppManager call ends. Executing and running create a
 * CldcRunningAppTask before the call, give it the application id when one is known, and hand it to
 * the shared TaskManager. On failure the task is stopped instead. setTaskManager must be called
 * before execute or run.
 */
package com.sun.jme.toolkit.ueiproxy;

import com.sun.jme.toolkit.device.appmanager.AppManagerException;
import com.sun.jme.toolkit.device.appmanager.InstallException;
import com.sun.jme.toolkit.device.appmanager.api.AppManager;

public final class AppManagerHelper {

    private TaskManager taskManager;

    public void setTaskManager(TaskManager taskManager) {
        this.taskManager = taskManager;
    }

    /**
     * Installs and starts the suite in one AppManager call. The id it returns is the one the task
     * uses to pick out its own termination events.
     */
    public void executeMIDletSuite(DeviceController deviceController,
                                   AppManager appManager,
                                   String suiteLocation,
                                   boolean forceInstall,
                                   String parameters,
                                   DebugMode mode) throws UeiProxyException {
        ServerRunner httpServer = new ServerRunner();
        String jadLocation = startHttpServer(deviceController, suiteLocation, httpServer);
        System.out.println("Installing suite from: " + jadLocation);
        try {
            // The task is created before the suite starts so that its event callback is already
            // registered. Termination events that arrive before setApplicationId are buffered by
            // the task and checked once the id is set.
            CldcRunningAppTask task = new CldcRunningAppTask(deviceController, appManager);
            try {
                int appId = appManager.executeMIDletSuite(jadLocation, forceInstall, parameters, constructRunFlags(mode));
                task.setApplicationId(appId);
                taskManager.addTask(task);
            } catch (InstallException e) {
                // The task has no id yet, so stop only releases its device callbacks and listener
                // and does not try to stop a suite on the device.
                task.stop();
                throw convertInstallException(jadLocation, e);
            } catch (AppManagerException e) {
                task.stop();
                throw convertAppManagerException(e);
            } catch (RuntimeException e) {
                task.stop();
                throw new UeiProxyException("Failed to execute MIDlet suite!", e);
            }
        } finally {
            // This runs whether the call returns or throws, so the HTTP server lives only for the
            // duration of the AppManager call.
            httpServer.stopServer();
        }
    }

    public void runMIDletSuite(DeviceController deviceController,
                                      AppManager appManager,
                                      String suiteIdOrName,
                                      String parameters,
                                      DebugMode mode) throws UeiProxyException {
        CldcRunningAppTask task = new CldcRunningAppTask(deviceController, appManager);
        try {
            try {
                // A numeric string such as "12" runs suite 12, and the task is told id 12. A name
                // such as "Game" makes parseInt fail and runs by name, and the task's id stays
                // unknown. That task is then finished only by stop or by device disconnect.
                int suiteId = Integer.parseInt(suiteIdOrName);
                appManager.runMIDletSuite(suiteId, parameters, constructRunFlags(mode));
                task.setApplicationId(suiteId);
            } catch (NumberFormatException e) {
                appManager.runMIDletSuite(suiteIdOrName, parameters, constructRunFlags(mode));
            }
            taskManager.addTask(task);
        } catch (AppManagerException e) {
            task.stop();
            throw convertAppManagerException(e);
        } catch (RuntimeException e) {
            task.stop();
            throw new UeiProxyException("Failed to run MIDlet suite!", e);
        }
    }

    public int installMIDletSuite(DeviceController deviceController, AppManager appManager,
                                  String suiteLocation, boolean overwrite) throws UeiProxyException {
        ServerRunner httpServer = new ServerRunner();
        String jadLocation = startHttpServer(deviceController, suiteLocation, httpServer);
        System.out.println("Installing suite from: " + jadLocation);
        try {
            return appManager.installMIDletSuite(jadLocation, overwrite);
        } catch (InstallException e) {
            throw convertInstallException(jadLocation, e);
        } catch (AppManagerException e) {
            throw convertAppManagerException(e);
        } catch (RuntimeException e) {
            throw new UeiProxyException("Failed to install MIDlet suite!", e);
        } finally {
            httpServer.stopServer();
        }
    }

    public void removeMIDletSuite(AppManager appManager, String suiteIdOrName) throws UeiProxyException {
        try {
            try {
                // Uses the same id-or-name rule as runMIDletSuite: a numeric string removes by id,
                // and anything else removes by name.
                appManager.removeMIDletSuite(Integer.parseInt(suiteIdOrName));
            } catch (NumberFormatException e) {
                appManager.removeMIDletSuite(suiteIdOrName);
            }
        } catch (AppManagerException e) {
            throw convertAppManagerException(e);
        } catch (RuntimeException e) {
            throw new UeiProxyException("Failed to remove MIDlet suite!", e);
        }
    }

    public void launchAutotester(AppManager appManager, String suiteIdOrName,
                                 String parameters) throws UeiProxyException {
        try {
            // The identifier is passed through unchanged. On an InstallException it appears in the
            // message where a location would otherwise be.
            appManager.launchAutotester(suiteIdOrName, parameters);
        } catch (InstallException e) {
            throw convertInstallException(suiteIdOrName, e);
        } catch (AppManagerException e) {
            throw convertAppManagerException(e);
        } catch (RuntimeException e) {
            throw new UeiProxyException("Failed to launch autotester!", e);
        }
    }

    private static UeiProxyException convertInstallException(String suiteLocation,
                                                             InstallException e) {
        // The InstallException itself is not chained. Only its translated message is carried, as
        // the message of a new Exception used as the cause.
        return new UeiProxyException("A problem occured during deploying application from " +
                suiteLocation, new Exception(ExceptionTranslator.messageForInstallException(e)));
    }

    private static UeiProxyException convertAppManagerException(AppManagerException e) {
        return new UeiProxyException("A problem occured during invoking Java ME Service", e);
    }

    private static String startHttpServer(DeviceController deviceController,
                                          String suiteUrl, ServerRunner httpServer) throws UeiProxyException {
        if (!suiteUrl.startsWith("http")) {
            // We've got local file
            return httpServer.startServer(suiteUrl, deviceController.getDeviceHostAddress());
        } else {
            return suiteUrl;
        }
    }

    /**
     * Debugging sets bit 0 and suspending at launch sets bit 1. NO_DEBUG falls to default and
     * yields 0, and a null mode makes the switch throw NullPointerException.
     */
    private static int constructRunFlags(DebugMode mode) {
        int flags = 0;
        switch(mode) {
        case DEBUG_SUSPEND:
            // debugging enabled plus interrupt at launch
            flags |= 3;
            break;
        case DEBUG_NO_SUSPEND:
            // debugging enabled
            flags |= 1;
            break;
        default:
            break;
        }
        return flags;
    }
}
