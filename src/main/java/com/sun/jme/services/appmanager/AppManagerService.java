package com.sun.jme.services.appmanager;

import com.sun.jme.remoting.CommException;

/**
 * The application manager of a device: installs MIDlet suites (from a JAD or JAR file or URL),
 * lists, runs, stops and removes them, and reports the state changes of applications.
 */
public interface AppManagerService {
    void addAppStateObserver(AppStateObserver observer) throws CommException, AppManagerServiceException;

    /**
     * Installs, runs and removes the suite in one go; returns the application id.
     */
    int executeMIDletSuite(String midletSuiteName, boolean autoTestMode, String autoTestFileName, int timeout)
            throws CommException, AppManagerServiceException;

    int getAppState(int id) throws CommException, AppManagerServiceException;

    String[] getInstalledAppList() throws CommException, AppManagerServiceException;

    int[] getStorageIds() throws CommException, AppManagerServiceException;

    String[] getStorageNames() throws CommException, AppManagerServiceException;

    /**
     * @return the storage id of the installed suite
     */
    int installMIDletSuite(String fileName, boolean forceUpdate) throws CommException, AppManagerServiceException;

    void launchAutotester(String autotesterWatchFile, String tempDir) throws CommException, AppManagerServiceException;

    void removeAppStateObserver(AppStateObserver observer) throws CommException, AppManagerServiceException;

    void removeMIDletSuite(int midletSuiteId) throws CommException, AppManagerServiceException;

    void removeMIDletSuite(String midletSuiteName) throws CommException, AppManagerServiceException;

    void runMIDletSuite(int storageId, String midletSuiteName, int timeout) throws CommException, AppManagerServiceException;

    void runMIDletSuite(String storageName, String midletSuiteName, int timeout) throws CommException, AppManagerServiceException;

    void stopMIDletSuite(int storageId, String midletSuiteName) throws CommException, AppManagerServiceException;

    void stopMIDletSuite(String storageName, String midletSuiteName) throws CommException, AppManagerServiceException;
}
