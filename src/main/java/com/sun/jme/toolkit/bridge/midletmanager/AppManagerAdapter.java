package com.sun.jme.toolkit.bridge.midletmanager;

import com.sun.jme.remoting.CommException;
import com.sun.jme.services.appmanager.AppManagerService;
import com.sun.jme.services.appmanager.AppManagerServiceException;
import com.sun.jme.services.appmanager.AppStateObserver;
import com.sun.jme.services.appmanager.InstallServiceException;
import com.sun.jme.toolkit.device.appmanager.AppManagerException;
import com.sun.jme.toolkit.device.appmanager.InstallException;
import com.sun.jme.toolkit.device.appmanager.api.AppEventListener;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
* Application Manager Service device-side adapter.
* The adapter's methods throw AppManagerException. Additionally every public
* adapter's method simply passes its arguments to the joint service and returns
* the result. The protected hook methods can be overridden to customize
* methods invocation on the upper layer.
*/
public class AppManagerAdapter implements AppManagerAdapterMBean, AppStateObserver {

    private final static Logger LOGGER = Logger.getLogger(AppManagerAdapter.class);
    private final AppManagerService appManagerJmeService;
    /**
     * A listener added twice is notified twice. Listeners may come and go while an event is
     * dispatched (a listener often removes itself on the event it waited for).
     */
    private List<AppEventListener> listeners = new CopyOnWriteArrayList<AppEventListener>();

    /** Application manager events of the listeners: a suite installed, a task started or destroyed. */
    private static final int AMS_SUITE_INSTALLED = 1;
    private static final int AMS_TASK_STARTED = 258;
    private static final int AMS_TASK_DESTROYED = 513;
    /** The service's events: an application started and stopped. */
    private static final int APP_STARTED = 0x102;
    private static final int APP_STOPPED = 0x201;

    /** The suites seen so far by id: name, vendor and the URL installed from ("" when unknown). */
    private final Map<Integer, String[]> suites = new ConcurrentHashMap<Integer, String[]>();
    /** The suites whose end came before the end of their start; guards the adding to suites. */
    private final java.util.Set<Integer> ended = new java.util.HashSet<Integer>();


    /**
     * Nothing is registered with the service here. State events reach handleAppEvent only after
     * executeMIDletSuite has added this adapter as an observer. A null service is not checked and
     * fails on the first call.
     */
    public AppManagerAdapter(AppManagerService appManagerJmeService) {

        this.appManagerJmeService = appManagerJmeService;

    }

    /**
     * Install MIDlet suite ({@link com.sun.jme.services.appmanager.AppManagerService#installMIDletSuite(String, boolean)}).
     * Invokes installingMidlet at first and then the
     * AppManagerService.installMIDletSuite method.
     * Invokes midletInstalled with the resulting suite id before
     * returning it.
     *
     * @param url
     *            MIDlet suite's URL
     * @param force
     *            if true - install in force even if application is already
     *            installed
     * @return MIDlet suite's id
     * @throws InstallException
     *             error while downloading and accessing MIDlet suite file
     * @throws AppManagerException
     *             install error
     * @see com.sun.jme.services.appmanager.AppManagerService#installMIDletSuite(String, boolean)
     */
    public final int installMIDletSuite(String url, boolean force) throws InstallException, AppManagerException {
        try {
            // The start hook runs before the service call, so it fires even when installation then
            // fails. A subclass should not expect midletInstalled to follow every
            // installingMidlet.
            installingMidlet(url);
            int midletId =  appManagerJmeService.installMIDletSuite(url, force);
            // Reached only when the service returned an id. Any exception from the service skips
            // this hook.
            midletInstalled(url, midletId);
            suiteInstalled(url, midletId, false);
            return midletId;
        } catch (InstallServiceException e) {
            // Install failures are rethrown as InstallException, keeping the service's reason and
            // extra data for the caller.
            throw new WrapperInstallException(e);
        } catch (AppManagerServiceException e) {
            throw new WrapperAppManagerException(e);
        } catch (CommException e) {
            // Transport failures leave as an unchecked RuntimeException carrying only the message.
            // The CommException is not attached as the cause, so callers see no
            // AppManagerException and no original stack trace. Every method below does the same.
            throw new RuntimeException(e.getMessage());
        }
    }


    /**
     * Run installed MIDlet suite ({@link com.sun.jme.services.appmanager.AppManagerService#runMIDletSuite(String, String, int)}).
     * Invokes the AppManagerService.runMIDletSuite method.
     *
     * @param midletVendor -
     *            MIDlet's vendor (parameter <b>MIDlet-Vendor</b> in midlet's
     *            manifest)
     * @param midletName -
     *            MIDlet's name
     * @param policy -
     *            the MIDlet suite execution policy
     * @throws AppManagerException
     *             launch error
     * @see com.sun.jme.services.appmanager.AppManagerService#runMIDletSuite(String, String, int)
     */
    public final void runMIDletSuite(String midletVendor, String midletName, int policy)
        throws AppManagerException {
        try {
            // Run and stop calls invoke no hooks and do not register this adapter for state
            // events.
            appManagerJmeService.runMIDletSuite(midletVendor, midletName, policy);
        } catch (AppManagerServiceException e) {
            throw new WrapperAppManagerException(e);
        } catch (CommException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Run installed MIDlet suite ({@link com.sun.jme.services.appmanager.AppManagerService#runMIDletSuite(int, String, int)}).
     * Invokes the AppManagerService.runMIDletSuite method.
     *
     * @param midletId -
     *            MIDlet Id
     * @param midletName -
     *            MIDlet's name
     * @param policy -
     *            the MIDlet suite execution policy
     * @throws AppManagerException
     *             launch error
     * @see com.sun.jme.services.appmanager.AppManagerService#runMIDletSuite(int, String, int)
     */
    public final void runMIDletSuite(int midletId, String midletName, int policy)
        throws AppManagerException {
        try {
            appManagerJmeService.runMIDletSuite(midletId, midletName, policy);
        } catch (AppManagerServiceException e) {
            throw new WrapperAppManagerException(e);
        } catch (CommException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Stop running MIDlet suite ({@link com.sun.jme.services.appmanager.AppManagerService#stopMIDletSuite(String, String)}).
     * Invokes the AppManagerService.stopMIDletSuite method.
     *
     * @param midletVendor -
     *            MIDlet's vendor (parameter <b>MIDlet-Vendor</b> in midlet's
     *            manifest)
     * @param midletName -
     *            MIDlet's name
     * @throws AppManagerException
     *             stop error
     * @see com.sun.jme.services.appmanager.AppManagerService#stopMIDletSuite(String, String)
     */
    public final void stopMIDletSuite(String midletVendor, String midletName)
        throws AppManagerException {
        try {
            appManagerJmeService.stopMIDletSuite(midletVendor, midletName);
        } catch (AppManagerServiceException e) {
            throw new WrapperAppManagerException(e);
        } catch (CommException e) {
            throw new RuntimeException(e.getMessage());
        }
    }


     /**
     * Stop running MIDlet suite ({@link com.sun.jme.services.appmanager.AppManagerService#stopMIDletSuite(int, String)}).
     * Invokes the AppManagerService.stopMIDletSuite method.
     *
     * @param midletId -
     *            MIDlet Id
     * @param midletName -
     *            MIDlet's name
     * @throws AppManagerException
     *             stop error
     * @see com.sun.jme.services.appmanager.AppManagerService#stopMIDletSuite(int, String)
     */
    public void stopMIDletSuite(int midletId, String midletName)
        throws AppManagerException {
        try {
            // Unlike the other public operations, this one is not final, so a subclass may
            // override it and bypass the service call.
            appManagerJmeService.stopMIDletSuite(midletId, midletName);
        } catch (AppManagerServiceException e) {
            throw new WrapperAppManagerException(e);
        } catch (CommException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Remove installed MIDlet suite ({@link com.sun.jme.services.appmanager.AppManagerService#removeMIDletSuite(String)}).
     * Invokes the AppManagerService.removeMIDletSuite method; no hook
     * methods are called.
     *
     * @param midletVendor
     *            MIDlet's vendor (parameter <b>MIDlet-Vendor</b> in midlet's
     *            manifest)
     *  @throws AppManagerException
     *             remove error
     * @see com.sun.jme.services.appmanager.AppManagerService#removeMIDletSuite(String)
     */
    public final void removeMIDletSuite(String midletVendor)
        throws AppManagerException {
        try {
            // Removal by vendor calls neither removingMidlet(String) nor midletRemoved(String).
            // Subclasses tracking removals through hooks see only removals by id.
            appManagerJmeService.removeMIDletSuite(midletVendor);
        } catch (AppManagerServiceException e) {
            throw new WrapperAppManagerException(e);
        } catch (CommException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

/**
     * Remove installed MIDlet suite ({@link com.sun.jme.services.appmanager.AppManagerService#removeMIDletSuite(int)}).
     * Invokes removingMidlet and then the
     * AppManagerService.removeMIDletSuite method.
     * Invokes midletRemoved
     * before returning.
     *
     * @param midletId the MIDlet ID
     *  @throws AppManagerException
     *             remove error
     * @see com.sun.jme.services.appmanager.AppManagerService#removeMIDletSuite(int)
     */
    public final void removeMIDletSuite(int midletId)
        throws AppManagerException {
        try {
            // Runs even when the removal below then fails. midletRemoved is called only after the
            // service returns normally.
            removingMidlet(midletId);
            appManagerJmeService.removeMIDletSuite(midletId);
            midletRemoved(midletId);
        } catch (AppManagerServiceException e) {
            throw new WrapperAppManagerException(e);
        } catch (CommException e) {
            throw new RuntimeException(e.getMessage());
        }
    }


    /**
     * This method performs three actions at one call: install MIDlet suite,
     * launch MIDlet and return suite id. It calls installingMidlet and
     * midletInstalled methods and registers this adapter as an application
     * state observer.
     *
     * @param url MIDlet suite's URL
     * @param force  if true - install in force
     * @param midletVendor - passed on to AppManagerService.executeMIDletSuite
     * @param policy The MIDlet suite execution policy used for MIDlet execution.
     * @return MIDlet suite Id
     * @throws InstallException
     *             error while downloading and accessing MIDlet suite file
     * @throws AppManagerException
     *             launch error
     * @see com.sun.jme.services.appmanager.AppManagerService#installMIDletSuite(String, boolean)
     * @see com.sun.jme.services.appmanager.AppManagerService#runMIDletSuite(String, String, int)
     */
    public final int executeMIDletSuite(String url, boolean force,
            String midletVendor, int policy)
        throws InstallException, AppManagerException {
        try {
            installingMidlet(url);
            // Add this in order to receive notifications
            appManagerJmeService.addAppStateObserver(this);

            // Install and launch happen in this single service call. If it throws, the observer
            // registration above stays in place and midletInstalled is skipped.
            int midletId = appManagerJmeService.executeMIDletSuite(url, force,
                    midletVendor, policy);
            midletInstalled(url, midletId);
            suiteInstalled(url, midletId, true);
            return midletId;
        } catch (InstallServiceException e) {
            throw new WrapperInstallException(e);
        } catch (AppManagerServiceException e) {
            throw new WrapperAppManagerException(e);
        } catch (CommException e) {
            throw new RuntimeException(e.getMessage());
        }
    }


    /**
     * Get installed MIDlet titles.
     * Invokes the AppManagerService.getInstalledAppList and returns the result.
     *
     * @return array of installed MIDlet titles.
     *
     * @throws AppManagerException
     *             launch error
     * @see com.sun.jme.services.appmanager.AppManagerService#getInstalledAppList()
     */
    public final String[] getInstalledAppList()  throws AppManagerException {
        try {
            String[] titles = appManagerJmeService.getInstalledAppList();
            return titles;
        } catch (AppManagerServiceException e) {
            throw new WrapperAppManagerException(e);
        } catch (CommException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Get storage names
     * Invokes the AppManagerService.getStorageNames and returns the result.
     *
     * @return array of storage names.
     *
     * @throws AppManagerException
     *             launch error
     * @see com.sun.jme.services.appmanager.AppManagerService#getStorageNames()
     */
    public final String[] getStorageNames() throws AppManagerException {
        try {
            String[] storageNames = appManagerJmeService.getStorageNames();
            return storageNames;
        } catch (AppManagerServiceException e) {
            throw new WrapperAppManagerException(e);
        } catch (CommException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Get storage IDs.
     * Invokes the AppManagerService.getStorageIds and returns the result.
     *
     * @return array of storage IDs.
     *
     * @throws AppManagerException
     *             launch error
     * @see com.sun.jme.services.appmanager.AppManagerService#getStorageIds()
     */
    public final int[] getStorageIds() throws AppManagerException {
        try {
            int[] storageIds = appManagerJmeService.getStorageIds();
            return storageIds;
        } catch (AppManagerServiceException e) {
            throw new WrapperAppManagerException(e);
        } catch (CommException e) {
            throw new RuntimeException(e.getMessage());
        }
    }


    /**
     * Launch midlet with autotester.
     * @param midletSuite  MIDlet Suite Name
     * @param midletVendor MIDlet's vendor
     * @throws InstallException install error
     * @throws AppManagerException launch error
     */
    public final void launchAutotester(String midletSuite, String midletVendor)
            throws InstallException, AppManagerException {
        try {
            // Neither install hook fires here, although install failures from the service are
            // still reported as InstallException.
            appManagerJmeService.launchAutotester(midletSuite, midletVendor);
        } catch (InstallServiceException e) {
            throw new WrapperInstallException(e);
        } catch (AppManagerServiceException e) {
            throw new WrapperAppManagerException(e);
        } catch (CommException e) {
            throw new RuntimeException(e.getMessage());
        }

    }

    /**
     * Returns an indication of the application's current state.
     *
     * @param appId The id of the application
     * @return The state of the application.
     */
    public final int getAppState(int appId) throws AppManagerException {
        try {
            return appManagerJmeService.getAppState(appId);
        } catch (AppManagerServiceException e) {
            throw new WrapperAppManagerException(e);
        } catch (CommException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Will be notified when some application changes its state
     * @param appId The id of the application which change
     * @param newState The new state of the application
     */
    public final void handleAppEvent(int appId, int newState)
        throws CommException{
            // Called for every state change whatever newState is, and before any listener, so this
            // hook also fires for states that are not removals.
            midletRemoved(appId);

        for (AppEventListener listener : listeners) {
            LOGGER.debug("Going to invoke handleAppEvent on listener " + listener);
            // An unchecked exception from one listener ends dispatch, so later listeners miss this
            // event.
            listener.handleAppEvent(appId, String.valueOf(System.currentTimeMillis()), newState);
            LOGGER.debug("Invoke handleAppEvent on listener " + listener);
        }
        // The task events of a suite seen before; the service is not called back from its event.
        // The end of a suite that is being started is told once its start is (suiteInstalled).
        String[] suite;
        synchronized (ended) {
            suite = suites.get(appId);
            if (suite == null && newState == APP_STOPPED) {
                ended.add(appId);
            }
        }
        if (suite != null && (newState == APP_STARTED || newState == APP_STOPPED)) {
            fireAmsEvent(task(appId, suite), newState == APP_STARTED ? AMS_TASK_STARTED : AMS_TASK_DESTROYED);
        }
    }

    /**
     * Tells the listeners that the suite is installed (its descriptor, with the URL it came from)
     * and, when it was started, that its task started, and ended if it no longer runs.
     */
    private void suiteInstalled(String url, int id, boolean started) throws AppManagerServiceException, CommException {
        // A suite that is no longer there (a transient one that ended) is told by its URL alone.
        String[] suite = {"", "", url};
        int[] ids = appManagerJmeService.getStorageIds();
        String[] names = appManagerJmeService.getInstalledAppList();
        String[] storageNames = appManagerJmeService.getStorageNames();
        for (int i = 0; i < ids.length && i < names.length && i < storageNames.length; i++) {
            if (ids[i] == id) {
                suite = new String[] {names[i], vendor(storageNames[i], names[i]), url};
            }
        }
        fireAmsEvent(descriptors(new String[][] {suite}, false), AMS_SUITE_INSTALLED);
        if (!started) {
            suites.put(id, suite);
            return;
        }
        fireAmsEvent(task(id, suite), AMS_TASK_STARTED);
        boolean running;
        try {
            running = appManagerJmeService.getAppState(id) == 2;
        } catch (AppManagerServiceException e) {
            // a transient suite that ran, ended and went already
            running = false;
        }
        boolean endedMeanwhile;
        synchronized (ended) {
            suites.put(id, suite);
            endedMeanwhile = ended.remove(id);
        }
        if (!running || endedMeanwhile) {
            fireAmsEvent(task(id, suite), AMS_TASK_DESTROYED);
        }
    }

    /**
     * Hands an event of the device's application manager (such as 20, the VM's memory) to the
     * listeners.
     */
    public final void handleAmsEvent(byte[] data, int event) {
        fireAmsEvent(data, event);
    }

    private void fireAmsEvent(byte[] data, int event) {
        for (AppEventListener listener : listeners) {
            listener.handleAmsEvent(data, event);
        }
    }

    /**
     * The suites' descriptors as MIDletSuiteDescriptor reads them (with the count when listed):
     * name, vendor, a full record with no version, description, size or MIDlets, and the URL.
     */
    private static byte[] descriptors(String[][] suites, boolean counted) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            if (counted) {
                out.writeInt(suites.length);
            }
            for (String[] suite : suites) {
                out.writeUTF(suite[0]);
                out.writeUTF(suite[1]);
                out.writeBoolean(false);
                out.writeUTF("");
                out.writeUTF("");
                out.writeInt(0);
                out.writeInt(0);
                out.writeUTF(suite[2]);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * A task of the suite as TaskDescriptor reads it: name, vendor, class (not known here), URL
     * and application id.
     */
    private static byte[] task(int appId, String[] suite) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(suite[0]);
            out.writeUTF(suite[1]);
            out.writeUTF("");
            out.writeUTF(suite[2]);
            out.writeInt(appId);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public final void addAppEventListener(AppEventListener listener) {
        listeners.add(listener);
    }

    public final void removeAppEventListener(AppEventListener listener) {
        // Removes only the first matching entry, so a listener added twice stays registered once.
        listeners.remove(listener);
    }


    /**
     * Event fired when {@link AppManagerAdapter#installMIDletSuite(String, boolean)}
     * or {@link AppManagerAdapter#executeMIDletSuite(String, boolean, String, int)} starts.
     * Default implementation does nothing.
     *
     * @param url MIDlet suite url
     */
    protected void installingMidlet(String url) {}

    /**
     * Event fired when {@link AppManagerAdapter#installMIDletSuite(String, boolean)}
     * or {@link AppManagerAdapter#executeMIDletSuite(String, boolean, String, int)} returns.
     * Default implementation does nothing.
     *
     * @param url MIDlet suite url
     * @param midletId MIDlet suite Id
     * @see AppManagerAdapter#installingMidlet(String)
     */
    protected void midletInstalled(String url, int midletId) {}

     /**
     * Event fired when {@link AppManagerAdapter#removeMIDletSuite(int)} starts.
     * Default implementation does nothing.
     *
     * @param appId MIDlet suite ID
     */
    protected void removingMidlet(int appId) {
    }

    /**
     * Event fired when {@link AppManagerAdapter#removeMIDletSuite(int)} returns
     * and whenever an application state event is handled.
     * Default implementation does nothing.
     *
     *  @param appId MIDlet suite ID
     *
     * @see AppManagerAdapter#removingMidlet(int)
     */
    protected void midletRemoved(int appId) {
    }

    /**
     * Hook for removal by vendor; not invoked by this class.
     * Default implementation does nothing.
     *
     * @param vendor MIDlet suite vendor
     */
    protected void removingMidlet(String vendor) {}

    /**
     * Hook for removal by vendor; not invoked by this class.
     * Default implementation does nothing.
     *
     * @param vendor MIDlet suite vendor
     *
     * @see AppManagerAdapter#removingMidlet(java.lang.String)
     */
    protected void midletRemoved(String vendor) {

    }




    // The rest of the AppManager interface, on the service's operations.

    /**
     * The device's application manager asks for no confirmation, so there is nothing to answer.
     */
    public void updateConfirm(boolean answer) throws AppManagerException {
    }

    public void installMIDletSuite(String url, boolean associate, String jdkVersion)
            throws InstallException, AppManagerException {
        installMIDletSuite(url, associate);
    }

    public void runMIDletSuite(String id, String mainclass, String url, int mode) throws AppManagerException {
        runMIDletSuite(id, mainclass, mode);
    }

    public void stopMIDletSuite(String id, String midletClassName, String url) throws AppManagerException {
        stopMIDletSuite(id, midletClassName);
    }

    public void pauseMIDletSuite(String id, String midletClassName, String url) throws AppManagerException {
        throw new AppManagerException("The device cannot pause applications");
    }

    public void resumeMIDletSuite(String id, String midletClassName, String url) throws AppManagerException {
        throw new AppManagerException("The device cannot resume applications");
    }

    public void removeMIDletSuite(String id, String midletClassName) throws AppManagerException {
        removeMIDletSuite(id);
    }

    public int executeMIDletSuite(String url, boolean force, String midletVendor, boolean debug, int flags)
            throws InstallException, AppManagerException {
        return executeMIDletSuite(url, force, midletVendor, flags);
    }

    /**
     * The installed suites as MIDletSuiteDescriptor reads them: their count, then for each its
     * name (from the installed application list), vendor (from the storage name of the same
     * index) and the URL it was installed from, when known.
     */
    public byte[] getMIDletSuitesDescrs() throws AppManagerException {
        String[] names = getInstalledAppList();
        String[] storageNames = getStorageNames();
        int[] ids = getStorageIds();
        String[][] list = new String[names.length][];
        for (int i = 0; i < names.length; i++) {
            String[] known = suites.get(ids[i]);
            list[i] = new String[] {names[i], i < storageNames.length ? vendor(storageNames[i], names[i]) : "", known == null ? "" : known[2]};
            suites.put(ids[i], list[i]);
        }
        return descriptors(list, true);
    }

    /**
     * The vendor of a suite, which leads its storage name "vendor-name".
     */
    private static String vendor(String storageName, String name) {
        return storageName.substring(0, Math.max(0, storageName.length() - name.length() - 1));
    }
}
