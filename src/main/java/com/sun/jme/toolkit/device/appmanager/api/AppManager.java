package com.sun.jme.toolkit.device.appmanager.api;

import com.sun.jme.toolkit.device.appmanager.AppManagerException;
import com.sun.jme.toolkit.device.appmanager.InstallException;

/**
 * The AppManager interface defines the functions used to
 * control the application lifecycle of a particular
 * application or system.
 */
public interface AppManager {

    /**
     * Install a MIDLET suite from the specified url.
     *
     * @param url the absolute URL the JAD or JAR file
     *            or the alias name if predefined
     * @param associate if true, associate the JAD/JAR file to the
     *                  application
     */
    public int installMIDletSuite(String url, boolean associate)
            throws InstallException, AppManagerException;

    /**
     * Answers an update confirmation request, the kind announced by
     * EVENT_REQUEST_UPDATE_CONFIRMATION in AppManagerConstants.
     */
    public void updateConfirm(boolean answer)
	    throws AppManagerException;

    /**
     * Install a MIDLET suite from the specified url.
     *
     * @param url the absolute URL the JAD or JAR file
     *            or the alias name if predefined
     * @param associate if true, associate the JAD/JAR file to the
     *                  application
     */
    public void installMIDletSuite(String url, boolean associate,
                                   String jdkVersion)
	    throws InstallException, AppManagerException;

    /**
     * Run a previous installed MIDLET suite and execute the
     * specified main class of the MIDLET suite.
     */
    public void runMIDletSuite(String id, String mainclass, int mode)
	    throws AppManagerException;

    /**
     * Same as the three-argument form but also takes a URL, like the string-ID stop, pause and
     * resume methods.
     */
    public void runMIDletSuite(String id, String mainclass, String url,
				int mode)
	    throws AppManagerException;

    /**
     * Return a byte array formated list of the installed
     * MIDLETs on a system.
     *
     */
    public byte[] getMIDletSuitesDescrs()
	    throws AppManagerException;

    /**
     * Stop the platform request URL 
     * by an ID string and a MIDLET class name.
     *
     */
    public void stopMIDletSuite(String id, String midletClassName, String url) 
	    throws AppManagerException;

    /**
     * Pause the platform request URL
     * by an ID string and a MIDLET class name.
     *
     */
    public void pauseMIDletSuite(String id, String midletClassName, String url)
	    throws AppManagerException;

    /**
     * Resume platform request URL.
     *
     */
    public void resumeMIDletSuite(String id, String midletClassName, String url)
	    throws AppManagerException;

    /**
     * Stop/destroy a running MIDLET of the MIDLET suite
     * by a suiteId and a MIDLET class name.
     *
     */
    public void stopMIDletSuite(int suiteId, String midletClassName)
	    throws AppManagerException;

    /**
     * Remove a MIDLET suite from the system
     * by an ID string and a MIDLET class name.
     *
     */
    public void removeMIDletSuite(String id, String midletClassName)
	    throws AppManagerException;

    /**
     * Remove a MIDLET suite from the system by its suiteId.
     *
     */
    public void removeMIDletSuite(int suiteId)
	    throws AppManagerException;


    /**
     * flags is a bitwise OR of the FLAG_ values in AppManagerConstants. For example,
     * FLAG_RUN_DEBUG | FLAG_USE_MEMORY_MONITOR is 0x1 | 0x20 = 0x21, and 0 requests none of them.
     */
    public int executeMIDletSuite(String suite_id, boolean is_prevID,
                                    String classname, boolean debug,
                                    int flags)
            throws InstallException, AppManagerException;
    /**
     * Return an array of the IDs of the installed MIDLETs.
     *
     */
    public String[] getInstalledAppList()
	    throws AppManagerException;

    /**
     * Return an array of the storage types this device supports.
     *
     */
    public String[] getStorageNames()
	    throws AppManagerException;

    /**
     * Return an array of the storage IDs the device supports.
     */
    public int[] getStorageIds()
            throws AppManagerException;


    /**
     * Declared to throw InstallException, so a failure can carry a reason code and suite ID the
     * same way an install failure does. portNum is passed as a string.
     */
    public void launchAutotester(String classname, String portNum)
	    throws InstallException, AppManagerException;
 
    /**
     * app is an int ID, unlike the string IDs taken by the run and remove overloads. The
     * STATE_APP_ constants in AppManagerConstants name the application states.
     */
    public int getAppState(int app)
           throws AppManagerException;
    /**
     * add listener of application changes
     */
    public void addAppEventListener(AppEventListener l);


    /**
     * remove listener of application changes
     */
    public void removeAppEventListener(AppEventListener l);
}
