package com.sun.jme.toolkit.device.appmanager.api;

import com.sun.jme.toolkit.device.appmanager.AppManagerException;
import com.sun.jme.toolkit.device.appmanager.InstallException;

/** An application manager for managing executable Java installations.<P>
 * AppManager accepts standard MIDP JADs and their corresponding JARs as installation packages.
 * After installation applications can be listed and executed.
 *
 * @see AppEventListener
 * @see AppManagerConstants
 */
public interface AppManager {
    
    /** Install an application.
     * @param appUrl The JAR or JAD URL of the application. A JAR URL must contain a matching JAD.
     * @param force If <code>true</code>, the application is forced install even if an identical suite is 
     * already installed.
     * @return The application ID of the application.
     * @throws InstallException Handled installation error, such as by identical suite.
     * In such situations an application manager may offer the user a dialog asking whether
     * or not to force installation.
     * @throws AppManagerException Unhandled or fatal installation error, such as "disk full".
     */
    public int installMIDletSuite(String appUrl, boolean force) throws InstallException, AppManagerException;
    
    /** Execute a suspended application.
     * @param vendor Application vendor as in the JAD file.
     * @param name Application (suite) name as in the JAD file.
     * @param flags Flags for initial state of execution.
     * @throws AppManagerException Thrown if execution fails.
     */
    public void runMIDletSuite(String vendor, String name, int flags) throws AppManagerException;

    /** Execute a suspended application.
     * @param appId ID of the application to execute.
     * @param appClass Name of the application's main MIDlet class.
     * @param flags Flags for initial state of execution.
     * @throws AppManagerException Thrown if execution fails.
     */
    public void runMIDletSuite(int appId, String appClass, int flags) throws AppManagerException;
    
    /** Stop a running application.
     * @param vendor Application vendor as in the JAD file.
     * @param name Application (suite) name as in the JAD file.
     * @throws AppManagerException Thrown if stopping fails.
     */
    public void stopMIDletSuite(String vendor, String name) throws AppManagerException;

    /** Stop a running application.
     * @param appId ID of the application to stop.
     * @param appClass Name of the application's main MIDlet class.
     * @throws AppManagerException Thrown if stopping fails.
     */
    public void stopMIDletSuite(int appId, String appClass) throws AppManagerException;
    
    /** Remove an application.
     * @param name Application (suite) name.
     * @throws AppManagerException Thrown if removal fails.
     */
    public void removeMIDletSuite(String name) throws AppManagerException;

    /** Remove an application.
     * @param appId Application ID.
     * @throws AppManagerException Thrown if removal fails.
     */
    public void removeMIDletSuite(int appId) throws AppManagerException;
    
    /** Install and execute an application.<P>
     * If an application with the same vendor and name is already running, the application manager may
     * continue running the application instead of installing and running a new instance. The existing
     * application may shut itself down if it detects that the class name supplied in the call does not match
     * its own class.
     * @param appUrl The JAR or JAD URL of the application. A JAR URL must contain a matching JAD.
     * @param force Allow forced installation if an identical suite is already installed.
     * @param appClass Name of the application's main MIDlet class.
     * @param flags Execution flags.
     * @return Application ID of the application.
     * @throws InstallException Thrown if installation fails.
     * @throws AppManagerException Thrown if execution fails.
     */
    public int executeMIDletSuite(String appUrl, boolean force, String appClass, int flags) throws InstallException, AppManagerException;
    
    /** Get a list of installed applications. The list contains text strings of formatted
     * installed application entries, which can be used to parse out the needed information.
     * @return The installed application entries.
     * @throws AppManagerException Thrown if the list cannot be fetched.
     */
    public String[] getInstalledAppList() throws AppManagerException;
    
    /** Get names of available storage devices in string format. The storage devices are for
     * external applications to identify the possible storage devices, their names can be used
     * as the argument when installing/executing an application package called the installMIDletSuite() /
     * executeMIDletSuite() methods.
     * @return The storage device names.
     * @throws AppManagerException Thrown if the storage device names cannot be fetched.
     */
    public String[] getStorageNames() throws AppManagerException;
    
    /** Get IDs of available storage devices in int format. The storage devices are for
     * external applications to identify the possible storage devices, their IDs can be used
     * as the argument when installing/executing an application package called the installMIDletSuite() /
     * executeMIDletSuite() methods.
     * @return The storage device IDs.
     * @throws AppManagerException Thrown if the storage devices cannot be fetched.
     */
    public int[] getStorageIds() throws AppManagerException;
    
    /** Load and run an Autotester.
     * @param jarURL AutoTester application JAR URL for download
     * @param jadURL AutoTester application JAD URL for download
     * @throws InstallException Thrown if installation fails.
     * @throws AppManagerException Thrown if execution fails.
     */    
    public void launchAutotester(String jarURL, String jadURL) throws InstallException, AppManagerException;
    
    /** Get the state of an application. The state is a bitmask composed of the <code>STATE_APP_*</code> constants.
     * @param appId Application ID to check.
     * @return Application state.
     * @throws AppManagerException Thrown if the application is unknown or the state cannot be fetched.
     */
    public int getAppState(int appId) throws AppManagerException;
    
    /** Installs a listener for application life cycle events.
     * @param listener An independent listener, which delivers events
     * with an application ID.
     */
    public void addAppEventListener(AppEventListener listener);

    /** Removes a listener for application life cycle events.
     * @param listener An independent listener, which delivers events
     * with an application ID.
     */
    public void removeAppEventListener(AppEventListener listener);
}
