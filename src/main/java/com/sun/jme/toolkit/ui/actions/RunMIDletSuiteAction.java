/*
 * Shows a modal dialog where the user picks a JAD or JAR path or URL, a security domain, and
 * debugger, profiler and network-monitor options, then turns the choice into events for a
 * device-side application manager. The setters must run first to inject the connections, device id
 * and frame. start() then calls init() at once if the device is already connected, and init() runs
 * again on each later CONNECTED state change. init() looks up the remote device objects, registers
 * this object for application-manager callbacks and starts the executor thread that every queueing
 * method puts events on. LastUserInput keeps the dialog choices between openings, and incoming AMS
 * events are forwarded to an optional listener.
 */
package com.sun.jme.toolkit.ui.actions;

import com.sun.jme.emulator.ui.frame.DeviceFrame;
import com.sun.jme.toolkit.device.appmanager.AppManagerException;
import com.sun.jme.toolkit.device.appmanager.InstallException;
import com.sun.jme.toolkit.device.appmanager.api.AppEventListener;
import com.sun.jme.toolkit.device.appmanager.api.AppManager;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceManager;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceState;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceStateListener;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceStateManager;
import com.sun.jme.toolkit.deviceadapter.api.DeviceAdapter;
import com.sun.jme.toolkit.deviceadapter.api.DeviceProperties;
import com.sun.jme.toolkit.deviceadapter.api.DevicePropertiesHolder;
import com.sun.jme.toolkit.remoting.client.api.DeviceConnectionManager;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;
import com.sun.jme.toolkit.ueiproxy.AppManagerHelper;
import com.sun.jme.toolkit.ueiproxy.ExceptionTranslator;
import com.sun.jme.toolkit.ueiproxy.MIDletDescriptor;
import com.sun.jme.toolkit.ueiproxy.MIDletSuiteDescriptor;
import com.sun.jme.toolkit.ueiproxy.RunOptions;
import com.sun.jme.toolkit.ui.util.LocalizedAction;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;

import org.apache.log4j.Logger;

/**
 * Represents the emulator "install/run MIDlet suite" action. Displays the
 * {@link RunMIDletSuiteAction.RunOptionsDialog} and queues the selected MIDlet suite
 * for installation or execution in the current emulator.
 */
public class RunMIDletSuiteAction extends LocalizedAction implements AppEventListener, DeviceStateListener {

    /**
     * Registry name of the AppManager on the device connection; init, stop and handleAppEvent
     * register and unregister the callback under this same name, so all three must agree on it.
     */
    private static final String APP_MANAGER = "AppManager";

    private static final Logger LOGGER = Logger.getLogger(RunMIDletSuiteAction.class);

    private DeviceConnectionManager deviceConnectionManager;
    private DeviceFrame deviceFrame;
    private AppManager appManager;
    /**
     * Shared holder for the device id; every call reads it through get(), so a change made by its
     * owner shows in later calls. It must be set before start.
     */
    private AtomicInteger deviceIdHolder;
    /**
     * Opened in init for the current device id, and replaced each time init runs again after a
     * reconnect.
     */
    private ObjectServerConnection deviceConnection;
    private ObjectServerConnection deviceManagerConnection;
    /**
     * Filled in init from the device adapter; the dialog reads the profile and the security
     * domains from it, so the dialog needs init to have run.
     */
    private DeviceProperties devProperties;
    private DeviceManager deviceManager;
    private DeviceAdapter deviceAdapter;

    /**
     * Read and cleared by handleAppEvent; while it is true, the next application event starts the
     * suite stored in url, domain, removeMIDletSuite and runOptions.
     */
    private boolean waitStopMIDlet = false;

    /**
     * Read as the suite location in the install-error message built in runDialogAmsAction.
     */
    private String path;
    /**
     * Set by executeMIDletSuite and installMIDletSuite, and handed out once by getDomain, which
     * clears it.
     */
    private String domain;
    /**
     * Set by executeMIDletSuite and installMIDletSuite, and handed out once by getUrl, which
     * clears it.
     */
    private String url;
    private boolean removeMIDletSuite;
    private RunOptions runOptions;

    /**
     * Holds already-localized text, because its setter resolves the resource key when it is
     * called.
     */
    private String dialogTitle;
    private String suitePath;

    private AppEventListener appEventListener;

    /**
     * Created and started on its own thread in init; every queueing method calls put on it, so
     * none of them may be used before init.
     */
    private AmsExecImpl amsExecutor;

    /**
     * One instance per action, so the path, domain and checkbox choices carry over from one dialog
     * opening to the next.
     */
    private LastUserInput lastUserInput = new LastUserInput();

    /**
     * Passed unchanged to the executor constructor in init.
     */
    private boolean amsIndication = false;

    /**
     * Bound to the Help button and to F1 in run dialogs; helpTopicsActionForInstall plays the same
     * role in install-only dialogs.
     */
    private Action helpTopicsActionForRun;
    private Action helpTopicsActionForInstall;

    /**
     * Chooses the dialog mode for actionPerformed: true shows both the install and the run
     * sections, false shows only the install section.
     */
    private boolean paramIsRun = false;

    /**
     * The listener given here receives every forwarded AMS event, plus one call with null
     * parameters and code -1 from init once the AppManager is found.
     */
    public void setAppEventListener(AppEventListener appEventListener) {
        this.appEventListener = appEventListener;
    }

    public void start() {
        try {
            // The connected state is checked only once here; the callback registered below covers
            // devices that connect later.
            if (((DeviceStateManager) deviceManagerConnection.findObject(DeviceStateManager.class, "DeviceRegistrationManager")).getDeviceState(deviceIdHolder.get())
                .isConnected()) {
                init();
            }
            // The two method names are those on the remote registration manager used to add and
            // later remove this listener.
            deviceManagerConnection.registerCallback("DeviceRegistrationManager", DeviceStateListener.class, this, "addDeviceStateListener", "removeDeviceStateListener");
        } catch (Exception e) {
            LOGGER.error("Failed to start on device " + deviceIdHolder.get(), e);
        }
    }
    
    public void setAmsIndication(boolean amsIndication) {
        this.amsIndication = amsIndication;
    }
    
    public void setHelpTopicsActionForInstall(Action helpTopicsActionForInstall) {
        this.helpTopicsActionForInstall = helpTopicsActionForInstall;
    }
    
    public void setHelpTopicsActionForRun(Action helpTopicsActionForRun) {
        this.helpTopicsActionForRun = helpTopicsActionForRun;
    }
    
    public void setParamIsRun(boolean paramIsRun) {
        this.paramIsRun = paramIsRun;
    }

    /**
     * Reacts only to this device's id and to a new state whose name equals CONNECTED, so each
     * reconnect runs init again, opening a new connection and starting a further executor thread.
     */
    public void stateChanged(int deviceId, DeviceState oldState, DeviceState newState) {
        LOGGER.debug("stateChanged()," + "deviceId: " + deviceId + ", oldState: " + oldState + ", newState: " + newState);
        if (deviceId == deviceIdHolder.get() && DeviceState.CONNECTED.getName().equals(newState.getName())) {
            try {
                init();
            } catch (Exception e) {
                // The exception is logged and not rethrown, because this callback has no caller to
                // report to.
                LOGGER.error("Failed to register a AppEventListener object3", e);
            }
        }
    }

    private void init() throws Exception {
        // The order matters: the connection and the device-manager lookups must succeed before the
        // properties and the AppManager can be fetched; any failure aborts init before the
        // executor is created.
        deviceConnection = deviceConnectionManager.openDeviceConnection(deviceIdHolder.get());

        deviceManager = (DeviceManager) deviceManagerConnection.findObject(DeviceManager.class, "DeviceManager");

        // The adapter name comes from the device's registration and is then used as the registry
        // key for looking up the adapter object.
        String adapterName = deviceManager.getDeviceRegistration(deviceIdHolder.get()).getAdapter();

        deviceAdapter = (DeviceAdapter) deviceManagerConnection.findObject(DeviceAdapter.class, adapterName);
        
        devProperties = deviceAdapter.getDeviceProperties(deviceIdHolder.get());
        
        appManager = (AppManager) deviceConnection.findObject(AppManager.class, APP_MANAGER);
        // The callback is registered, and the listener notified, only when the device exposes an
        // AppManager; the executor below is started either way.
        if (appManager != null) {
            deviceConnection.registerCallback(APP_MANAGER, AppEventListener.class, this, "addAppEventListener", "removeAppEventListener");
            if (appEventListener != null) {
               appEventListener.handleAmsEvent(null, -1);
            }
        }
        
        // The executor gets the frame, the connection, the indication flag and the properties, and
        // runs as a Runnable on a new thread.
        amsExecutor = new AmsExecImpl(deviceFrame, deviceConnection, amsIndication, devProperties);
        new Thread(amsExecutor).start();
    }

    /**
     * The steps share one try block, so a failure skips the remaining unregistrations. If init
     * never ran, amsExecutor is null and its stop is skipped.
     */
    public void stop() throws Exception {
        try {
            if (amsExecutor != null) {
                amsExecutor.stop();
            }
            // Removes the state listener that start registered, then the application callback that
            // init registered.
            deviceManagerConnection.unregisterCallback("DeviceRegistrationManager", this);
            deviceConnection.unregisterCallback(APP_MANAGER, this);
        } catch (Exception e) {
            LOGGER.debug("Exception while unregistering  listener of device " + deviceIdHolder.get(), e);
        }
    }

    public void setDeviceIdHolder(AtomicInteger deviceIdHolder) {
        this.deviceIdHolder = deviceIdHolder;
    }

    /**
     * The argument is a resource key; the localized text is resolved once, here, and stored.
     */
    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = ToolkitResources.getString(dialogTitle);
    }

    /**
     * The argument is a resource key; its localized text becomes the path label and the accessible
     * name of the path field.
     */
    public void setSuitePath(String suiteTitle) {
        this.suitePath = ToolkitResources.getString(suiteTitle);
    }

    public void setDeviceConnectionManager(DeviceConnectionManager deviceConnectionManager) {
        this.deviceConnectionManager = deviceConnectionManager;
    }
    
    public void setDeviceManagerConnection(ObjectServerConnection deviceManagerConnection) {
        this.deviceManagerConnection = deviceManagerConnection;
    }

    public void setDeviceFrame(DeviceFrame deviceFrame) {
        this.deviceFrame = deviceFrame;
    }
    
    public void setToolkitHome(String toolkitHome) {
        // Seeds the last-used location with the apps directory under the toolkit home, but only if
        // that directory exists, so for a home of /tk the dialog starts at /tk/apps. It replaces
        // any location stored earlier.
        File f = new File(new File(toolkitHome), "apps");
        if (f.exists() && f.isDirectory()) {
            try {
                lastUserInput.setURL(f.toURI().toURL());
            } catch (MalformedURLException e) {
               // should not happen
            }
        }
    }

    private String[] getSecurityDomains() throws Exception {
        // Splits the device's security-domain string into the entries of the domain combo box.
        return DevicePropertiesHolder.splitString(devProperties.getSecurityDomains());
    }

    public void actionPerformed(ActionEvent ev) {
        // Always shows the install section; paramIsRun decides whether the result is queued as
        // install-and-run or as install only.
        runDialogAmsAction(true, paramIsRun, null, dialogTitle);
    }
    
    /**
     * Show and process the AMS run dialog
     */
    public boolean runDialogAmsAction() {
        return runDialogAmsAction(true, true, null, dialogTitle);
    }
    
    /**
     * Show and process the AMS install dialog
     */
    public boolean installDialogAmsAction() {
        return runDialogAmsAction(true, false, null, dialogTitle);
    }

    /**
     * Show and process the run dialog
     */
    public boolean runDialogAmsAction(boolean isInstall, boolean isRun, Object dscr, String title) {
        // An empty initial path makes the dialog fall back to the last location the user
        // confirmed.
        return runDialogAmsAction(isInstall, isRun, dscr, title, "");
    }
    
    /**
     * Show and process the run dialog
     */
    public boolean runDialogAmsAction(boolean isInstall, boolean isRun,
            Object dscr, String title, String initialPath) {
        
        // Any message set in the try block, including on the early return for a blank path, is
        // logged and shown by the finally block.
        String errorMessage = null;
        // A profile starting with IMP selects IMLET, anything else MIDLET; the choice feeds
        // resource keys such as RUN_IMLET_SUITE.FAILED.
        String typeName = devProperties.getProfile().startsWith("IMP") ? "IMLET" : "MIDLET";
        try {
            String[] domains = getSecurityDomains();
            final RunOptionsDialog d = new RunOptionsDialog(isInstall, isRun, dscr,
                                                            deviceFrame, title, domains);
            // The stored location is used only when the caller gave no path, null or blank; a file
            // URL is shown as an absolute file path, and any other URL, such as http, as its own
            // text.
            if (lastUserInput.getURL() != null && (initialPath == null || initialPath.trim().length() == 0)) {
                URL url = lastUserInput.getURL();
                if (url.getProtocol().equalsIgnoreCase("file")) {
                    try {
                        initialPath = new File(url.toURI()).getAbsolutePath();
                    } catch (URISyntaxException e) {
                        // Should not happen
                    }
                } else {
                    initialPath = url.toString();
                }
            }
            // Setting the text fires the path field's document listener, which enables OK for an
            // existing file or an http URL.
            d.setJarOrJadPath(initialPath);

            // Escape disposes the dialog without setting its value, so the result is treated like
            // Cancel.
            AbstractAction escAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    d.dispose();
                }
            };
            d.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                           .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escAction);
            d.getRootPane().getActionMap().put(escAction, escAction);

            // Because the dialog is modal, setVisible blocks until OK or Cancel hides it or Escape
            // disposes it; only then is getValue read.
            d.pack();
            d.setResizable(false);
            d.setLocationRelativeTo(deviceFrame);
            d.setModal(true);
            d.setVisible(true);
            if (d.getValue()) {
                RunOptions op = null;
                // Options are read only in run mode, because the option checkboxes exist only when
                // the run section was built.
                if (isRun) {
                    op = d.getRunOptions();
                }
                String domain = null;
                String path = null;
                if (isInstall) {
                    path = d.getJadOrJarPath();
                    // A blank path produces the incorrect-location message, which the finally
                    // block shows, and the method returns false.
                    if (path == null || path.trim().length() == 0) {
                        errorMessage = ToolkitResources.getString("RUN_" + typeName + "_SUITE.INCORRECT_LOCATION");
                        return false;
                    }
                    domain = d.getDomain();
                }
                // Install-and-run queues a single combined event and returns false without waiting
                // for the result.
                if (isInstall && isRun) {
                    executeMIDletSuite(path, domain, op);
                    return false;
                }
                // Install only: queues the install and returns true.
                if (isInstall) {
                    return installMIDletSuite(path, false, domain);
                }
                // Neither install branch applies: dscr is either one descriptor, started with the
                // class name read back through the dialog, or an array whose members are each
                // started with their own class name.
                if (dscr instanceof MIDletDescriptor) {
                    MIDletDescriptor desc = (MIDletDescriptor) dscr;
                    // When debugging with suspend, each descriptor's state is set to 100 before it
                    // is queued.
                    if (op.isDebug() && op.isSuspend()) {
                        desc.setState(100);
                    }
                    return runMIDletSuite(desc, d.getClassName(), op);
                } else {
                    // Any dscr that is not a descriptor array throws a ClassCastException here,
                    // which the catch below reports as a failure.
                    MIDletDescriptor[] descs = (MIDletDescriptor[]) dscr;
                    for (MIDletDescriptor desc : descs) {
                        if (op.isDebug() && op.isSuspend()) {
                            desc.setState(100);
                        }
                        runMIDletSuite(desc, desc.getClassName(), op);
                    }
                    return true;
                }
            } else {
                return false;
            }
        } catch (Throwable e) {
            // Throwable is caught, so UI and runtime errors also end in the error dialog and a
            // false result; install errors get a translated message and the suite location.
            if (e instanceof InstallException) {
                InstallException ie = (InstallException) e;
                errorMessage = ToolkitResources.format("RUN_MIDLET_SUITE.DEPLOYING_APPLICATION_PROBLEM", 
                        new String[] {
                            path,
                            ExceptionTranslator.messageForInstallException(ie, true)
                        });
            } else {
                errorMessage = ToolkitResources.format("RUN_" + typeName + "_SUITE.FAILED", e);
            }
            return false;
        } finally {
            // Logs the message and shows a modal error box over the device frame.
            if (errorMessage != null) {
                LOGGER.error(errorMessage);
                JOptionPane.showMessageDialog(deviceFrame, errorMessage, ToolkitResources.getString("RUN_MIDLET_SUITE.ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    public void executeMIDletSuite(String url, String domain, RunOptions ro) throws IOException {
       // The remove flag is derived from the device work directory; this local flag goes only into
       // the event, and the field of the same name is left unchanged.
       boolean removeMIDletSuite =
           AppManagerHelper.isRemoveMIDletSuite(deviceManager.getDeviceWorkDirectory(deviceIdHolder.get()));
       // Stores url and domain so that getUrl and getDomain can hand them out once.
       this.url = url;
       this.domain = domain;
       AmsEvent ev = new AmsEvent(url, domain, ro, removeMIDletSuite);
       amsExecutor.put(ev);
    }

    /**
     * Stop running MIDlet suite.
     */
    public void stopMIDletSuite(MIDletDescriptor midletDescriptor) {
        // Code 2 event that identifies the MIDlet by its suite name, vendor and class name.
        AmsEvent ev = new AmsEvent(2,
                               midletDescriptor.getSuiteName(),
                               midletDescriptor.getVendor(), 
                               midletDescriptor.getClassName());
        amsExecutor.put(ev);
    }

    /**
     * Remove MIDlet suite.
     */
    public void removeMIDletSuite(MIDletSuiteDescriptor mid) {
        // Code 4 event that identifies the suite only by its name and vendor, with no class name.
        AmsEvent ev = new AmsEvent(4,
                               mid.getName(), mid.getVendor());
        amsExecutor.put(ev);
    }

    /**
     * Pause MIDlet.
     */
    public void pauseMIDlet(MIDletDescriptor midlet) {
        // Code 5 event using the same suite, vendor and class key as stopMIDletSuite.
        AmsEvent ev = new AmsEvent(5,
                               midlet.getSuiteName(),
                               midlet.getVendor(),
                               midlet.getClassName());
        amsExecutor.put(ev);
    }
    
    /**
     * Activate MIDlet from paused state.
     */
    public void resumeMIDlet(MIDletDescriptor midlet) {
        // Code 6 event using the same suite, vendor and class key as pauseMIDlet.
        AmsEvent ev = new AmsEvent(6,
                               midlet.getSuiteName(),
                               midlet.getVendor(),
                               midlet.getClassName());
        amsExecutor.put(ev);
    }

    /**
     * Ignores its arguments; acts only when waitStopMIDlet is set, and clears it first so that a
     * second event does not start the suite again.
     */
    public void handleAppEvent(int appId, String className, int eventCode) {
        if (waitStopMIDlet) {
            waitStopMIDlet = false;

            try {
                // Calls the AppManager directly instead of going through the executor, with run
                // flags built from runOptions, then unregisters the callback so no further
                // application events arrive.
                appManager.executeMIDletSuite(url, true, domain, removeMIDletSuite,
                                              AppManagerHelper.constructRunFlags(runOptions));
                deviceConnection.unregisterCallback(APP_MANAGER, this);
            } catch (Exception e) {
                LOGGER.error("Failed to call a method on the AppManagerService object", e);
            }
        }
    }
    
    public void sendConfirmAnswer(boolean result) {
        try {
            // Passes the user's answer to a confirmation prompt on to the AppManager; failures are
            // only logged.
            appManager.updateConfirm(result);
        } catch (Exception e) {
            LOGGER.error("Failed to send confirmation answer", e);
        }
    }

    /**
     * Handle AMS events.
     * @param eventParams the parameters of the AMS event
     * @param eventCode the AMS event code
     */
    public void handleAmsEvent(final byte[] eventParams, final int eventCode) {
        // Events are dropped when no listener has been set.
        if (appEventListener != null) {
            appEventListener.handleAmsEvent(eventParams, eventCode);
        }
    }

    /**
     * Queues installation of the MIDlet suite.
     */
    public boolean installMIDletSuite(String url, boolean silent, String domain) {
        // Stores url and domain for getUrl and getDomain, queues the install and returns true
        // without waiting for the install to finish.
        this.url = url;
        this.domain = domain;
        AmsEvent ev = new AmsEvent(url, domain);
        amsExecutor.put(ev);
        return true;
    }

    public String getDomain() {
        // Read-once: a second call returns null until the next install or execute stores a domain
        // again.
        String domain = this.domain;
        this.domain = null;
        return domain;
    }

    public String getUrl() {
        // Read-once, like getDomain: the URL is cleared after it is returned.
        String url = this.url;
        this.url = null;
        return url;
    }

    /**
     * Returns {@link MIDletSuiteDescriptor} for each installed MIDlet suite.
     *
     * @return a list of {@link MIDletSuiteDescriptor} objects
     * @throws AppManagerException
     */
    public ArrayList<MIDletSuiteDescriptor> getMIDletSuitesDescriptors() throws AppManagerException {
        // Needs init to have set appManager.
        return MIDletSuiteDescriptor.getSuitesDescriptors(appManager);
    }

    /**
     * Executes the selected MIDlet.
     */
    public boolean runMIDletSuite(MIDletDescriptor midlet, String className, RunOptions ro) {
        // Code 1 event; the class name and the display name are joined with "$$$", so class Hello
        // with display name Hello World gives Hello$$$Hello World.
        AmsEvent ev = new AmsEvent(1,
                               midlet.getSuiteName(),
                               midlet.getVendor(),
                               className + "$$$" + midlet.getDisplayName(),
                               ro);
        amsExecutor.put(ev);
        return true;
    }

    /**
     * Represents state of form
     */
    private class LastUserInput {
        /**
         * Defaults are null and false; the dialog reads these values to preselect its controls,
         * and the control listeners write them back on every change. Suspend flags are stored
         * apart from their parent checkbox.
         */
        private URL url = null;
        private boolean debug = false;
        private boolean debugSuspend = false;
        private boolean netmon = false;
        private boolean netmonSuspend = false;
        private boolean profile = false;
        private boolean profileSystem = false;
        private String domain = null;

        public URL getURL() {
            return url;
        }

        public void setURL(URL url) {
            this.url = url;
        }

        public boolean isDebug() {
            return debug;
        }

        public void setDebug(boolean debug) {
            this.debug = debug;
        }

        public boolean isDebugSuspend() {
            return debugSuspend;
        }

        public void setDebugSuspend(boolean debugSuspend) {
            this.debugSuspend = debugSuspend;
        }

        public boolean isNetmon() {
            return netmon;
        }

        public void setNetmon(boolean netmon) {
            this.netmon = netmon;
        }

        public boolean isNetmonSuspend() {
            return netmonSuspend;
        }

        public void setNetmonSuspend(boolean netmonSuspend) {
            this.netmonSuspend = netmonSuspend;
        }

        public boolean isProfile() {
            return profile;
        }

        public void setProfile(boolean profile) {
            this.profile = profile;
        }

        public boolean isProfileSystem() {
            return profileSystem;
        }

        public void setProfileSystem(boolean profileSystem) {
            this.profileSystem = profileSystem;
        }

        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }
    }

    /**
     * Defines a filter that accepts all file names with the specified extension.
     */
    private class ExtensionFilter extends FileFilter {

        /**
         * Extension without the dot, such as jad; it is compared case-insensitively.
         */
        private String ext;

        private ExtensionFilter(String ext) {
            this.ext = ext;
        }

        public boolean accept(File f) {
            // Directories always pass so that the chooser can navigate; for ext jad, APP.JAD
            // matches and app.jar does not.
            return f.isDirectory() || f.getName().toLowerCase().endsWith("." + ext.toLowerCase());
        }

        public String getDescription() {
            // The description key is built from the upper-cased extension, such as
            // RUN_MIDLET_SUITE.FILTER.JAD.
            return ToolkitResources.getString("RUN_MIDLET_SUITE.FILTER." + ext.toUpperCase());
        }
    }

    /**
     * Lays out its rows in a grid: row 0 holds the path and browse controls, row 1 the domain
     * (both install only), rows 2 to 4 the debugger, profiler and network-monitor panels (run
     * only), and row 5 the buttons.
     */
    public class RunOptionsDialog extends JDialog {

        private JTextField appPath;
        private JComboBox domainComboBox;
        private JCheckBox debugCheckBox;
        private JCheckBox suspendForDebuggerCheckBox;
        private JCheckBox profileCheckBox;
        private JCheckBox profileSystemClassesCheckBox;
        private JCheckBox networkMonitorCheckBox;
        private JCheckBox suspendForNetworkMonitorCheckBox;
        private JButton cancelButton;
        private JButton okButton;
        /**
         * Stays false unless OK is pressed, so Cancel, Escape or closing the window all count as
         * cancel.
         */
        private boolean value;
        /**
         * Kept only for getClassName, which casts it to a single descriptor.
         */
        private Object dscr;

        public RunOptionsDialog(final boolean isInstall, final boolean isRun, Object dscr, 
                                Frame frame, String title, final String[] domains) {

            super(frame, title);

            JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new GridBagLayout());
            getContentPane().add(mainPanel);

            this.dscr = dscr;
            // When this section is skipped, appPath and domainComboBox stay null, which
            // getJadOrJarPath, setJarOrJadPath and the OK handler check for.
            if (isInstall) {
                final JFileChooser fchooser = new JFileChooser();
                ExtensionFilter f = new ExtensionFilter("jad");
                fchooser.addChoosableFileFilter(f);
                fchooser.addChoosableFileFilter(new ExtensionFilter("jar"));
                // Both filters are offered, with jad preselected.
                fchooser.setFileFilter(f);

                JLabel appPathLabel = new JLabel(suitePath);
                mainPanel.add(appPathLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 5, 5), 0, 0));

                appPath = new JTextField();
                appPathLabel.setLabelFor(appPath);
                appPath.getAccessibleContext().setAccessibleName(suitePath);
                // Fixes the field width at 200 pixels while keeping its natural height.
                appPath.setPreferredSize(new Dimension(200, appPath.getPreferredSize().height));
                appPath.setMinimumSize(new Dimension(200, appPath.getPreferredSize().height));

                // Each edit, whether typed, pasted or set in code, checks the text again and
                // updates the OK button.
                appPath.getDocument().addDocumentListener(new DocumentListener() {
                    public void removeUpdate(final DocumentEvent e) {
                        checkFileExists(e);
                    }

                    public void insertUpdate(final DocumentEvent e) {
                        checkFileExists(e);
                    }

                    public void changedUpdate(final DocumentEvent e) {
                        checkFileExists(e);
                    }
                    
                    // Text that parses as a URL enables OK only for the http protocol, so https or
                    // file URL text disables it; other text enables OK only when it names an
                    // existing regular file, so an existing /tmp/a.jad enables it and a directory
                    // does not.
                    private void checkFileExists(final DocumentEvent e) {
                        String  text;
                        try {
                            text = e.getDocument().getText(0, e.getDocument().getLength());
                            boolean isValid = false;
                            URL url = null;
                            try {
                                url = new URL(text);
                                isValid = true;
                            } catch (MalformedURLException mue) {                                
                            }
                            if (isValid && url != null) {
                                // only http URLs are accepted without further checks
                                if (url.getProtocol().equalsIgnoreCase("http")) {
                                    okButton.setEnabled(true);
                                } else {
                                    okButton.setEnabled(false);
                                }
                            } else {
                                File f = new File(text);
                                if (f.exists() && f.isFile()) {
                                    okButton.setEnabled(true);
                                } else {
                                    okButton.setEnabled(false);
                                }
                            }
                        } catch (BadLocationException ex) {
                            // If the text cannot be read, the OK button keeps its current state.
                            return;
                        }
                    }
                });
                mainPanel.add(appPath, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 5, 5), 0, 0));

                JButton browse = new JButton();
                ToolkitResources.setLocalizedText(browse, ToolkitResources.getString("RUN_MIDLET_SUITE.BROWSE"));
                browse.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        File current = null;
                        // Starts from the typed path, or its parent when the path is not a
                        // directory: /a/b/app.jad gives /a/b. An empty field has no parent, so it
                        // falls through to the stored location.
                        String text = appPath.getText();
                        if (text != null) {
                            current = new File(text);
                            if (!current.isDirectory()) {
                                current = current.getParentFile();
                            }
                            if (current != null && !current.isDirectory()) {
                                current = null;
                            }
                        }
                        // The stored location is used only when it is a file URL; otherwise
                        // current stays null and the chooser uses its default directory.
                        if (current == null && lastUserInput.getURL() != null
                            && lastUserInput.getURL().getProtocol().equalsIgnoreCase("file")) {
                            try {
                                current = new File(lastUserInput.getURL().toURI());
                            } catch (URISyntaxException uri) {
                                // should not happen
                            }
                        }
                        fchooser.setCurrentDirectory(current);
                        int choice = fchooser.showOpenDialog(RunMIDletSuiteAction.this.deviceFrame);
                        if (choice == JFileChooser.APPROVE_OPTION) {
                            File f = fchooser.getSelectedFile();
                            // Writing the chosen file fires the validation listener, which enables
                            // OK for the existing file.
                            appPath.setText(f.getAbsolutePath());
                        }
                        okButton.requestFocus();
                    }
                });
                mainPanel.add(browse, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 5, 5), 0, 0));

                JLabel dom = new JLabel(
					ToolkitResources.getString("RUN_MIDLET_SUITE.SECURITY_DOMAINS"));
                mainPanel.add(dom, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 5, 5), 0, 0));

                domainComboBox = new JComboBox(domains);
                dom.setLabelFor(domainComboBox);
                domainComboBox.setRenderer(new DefaultListCellRenderer() {
                    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, 
                                                                             boolean cellHasFocus) {
                        // Only the display text is localized: maximum is looked up as
                        // RUN_MIDLET_SUITE.SECURITY_DOMAIN.MAXIMUM, and the raw name is shown when
                        // that key is missing; the item itself stays the raw name.
                        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                        if (value instanceof String) {
                            ResourceBundle bundle = ToolkitResources.getBundle();
                            try {
                                setText(bundle.getString("RUN_MIDLET_SUITE.SECURITY_DOMAIN." + ((String)value).toUpperCase()));
                            } catch (MissingResourceException mre) {
                                setText((String)value);
                            }
                        }
                        getAccessibleContext().setAccessibleName(ToolkitResources.getString("RUN_MIDLET_SUITE.SECURITY_DOMAINS") +
                                " " + getText());
                        return this;
                    }
                });
                domainComboBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Records each selection so that the next dialog preselects it.
                        lastUserInput.setDomain(getDomain());
                    }
                });
                // Preselects the previous choice, else maximum when the device offers it, else
                // leaves the combo box's default first item.
                if (lastUserInput.getDomain() != null) {
                    domainComboBox.setSelectedItem(lastUserInput.getDomain());
                } else {
                    String maximumLC = "maximum";
                    if ((new HashSet<String>(Arrays.asList(domains))).contains(maximumLC)) {
                        domainComboBox.setSelectedItem(maximumLC);
                    }
                }
                mainPanel.add(domainComboBox, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 5, 5), 0, 0));
            }

            // Builds three titled panels, each with a main checkbox and a dependent one that is
            // enabled only while the main box is selected; all start from lastUserInput.
            if (isRun) {

                JPanel debugPanel = new JPanel();
                debugPanel.setLayout(new BoxLayout(debugPanel, BoxLayout.Y_AXIS));
                debugPanel.setBorder(BorderFactory.createTitledBorder(
                        ToolkitResources.getString("RUN_MIDLET_SUITE.DEBUGGER.TITLE")));

                // The label includes the JDWP port that the adapter reports for this device.
                debugCheckBox = new JCheckBox(ToolkitResources.format(
                        "RUN_MIDLET_SUITE.USE_REMOTE_DEBUGGER", deviceAdapter.getJdwpPort(deviceIdHolder.get())));
                debugCheckBox.setSelected(lastUserInput.isDebug());
                debugPanel.add(debugCheckBox);

                suspendForDebuggerCheckBox = new JCheckBox(ToolkitResources.getString("RUN_MIDLET_SUITE.SUSPEND_FOR_DEBUGGER"));
                // Enables the dependent box from the restored main state; the listener below keeps
                // them in step. A dependent box can stay checked while disabled, and getRunOptions
                // masks it.
                suspendForDebuggerCheckBox.setEnabled(debugCheckBox.isSelected());
                suspendForDebuggerCheckBox.setSelected(lastUserInput.isDebugSuspend());
                debugPanel.add(suspendForDebuggerCheckBox);

                debugCheckBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        suspendForDebuggerCheckBox.setEnabled(debugCheckBox.isSelected());
                        lastUserInput.setDebug(debugCheckBox.isSelected());
                    }
                });

                suspendForDebuggerCheckBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        lastUserInput.setDebugSuspend(suspendForDebuggerCheckBox.isSelected());
                    }
                });

                mainPanel.add(debugPanel, new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 5, 5), 0, 0));

                JPanel profilerPanel = new JPanel();
                profilerPanel.setLayout(new BoxLayout(profilerPanel, BoxLayout.Y_AXIS));
                profilerPanel.setBorder(BorderFactory.createTitledBorder(
                        ToolkitResources.getString("RUN_MIDLET_SUITE.PROFILER.TITLE")));

                profileCheckBox = new JCheckBox(ToolkitResources.getString("RUN_MIDLET_SUITE.PROFILE_APPLICATION"));
                profileCheckBox.setSelected(lastUserInput.isProfile());
                profilerPanel.add(profileCheckBox);

                profileSystemClassesCheckBox = new JCheckBox(ToolkitResources.getString("RUN_MIDLET_SUITE.PROFILE_SYSTEM_CLASSES"));
                profileSystemClassesCheckBox.setSelected(lastUserInput.isProfileSystem());
                profileSystemClassesCheckBox.setEnabled(profileCheckBox.isSelected());
                profilerPanel.add(profileSystemClassesCheckBox);

                profileCheckBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        profileSystemClassesCheckBox.setEnabled(profileCheckBox.isSelected());
                        lastUserInput.setProfile(profileCheckBox.isSelected());
                    }
                });

                profileSystemClassesCheckBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        lastUserInput.setProfileSystem(profileSystemClassesCheckBox.isSelected());
                    }
                });

                mainPanel.add(profilerPanel, new GridBagConstraints(0, 3, 3, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 5, 5), 0, 0));

                JPanel netmonPanel = new JPanel();
                netmonPanel.setLayout(new BoxLayout(netmonPanel, BoxLayout.Y_AXIS));
                netmonPanel.setBorder(BorderFactory.createTitledBorder(
                        ToolkitResources.getString("RUN_MIDLET_SUITE.NETWORK_MONITOR")));

                networkMonitorCheckBox = new JCheckBox(ToolkitResources.getString("RUN_MIDLET_SUITE.ENABLE_NETWORK_MONITOR"));
                networkMonitorCheckBox.setSelected(lastUserInput.isNetmon());
                netmonPanel.add(networkMonitorCheckBox);
               
                suspendForNetworkMonitorCheckBox = new JCheckBox(ToolkitResources.getString("RUN_MIDLET_SUITE.SUSPEND_FOR_NETWORK_MONITOR"));
                suspendForNetworkMonitorCheckBox.setSelected(lastUserInput.isNetmonSuspend());
                suspendForNetworkMonitorCheckBox.setEnabled(networkMonitorCheckBox.isSelected());
                netmonPanel.add(suspendForNetworkMonitorCheckBox);

                networkMonitorCheckBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                       suspendForNetworkMonitorCheckBox.setEnabled(networkMonitorCheckBox.isSelected());
                       lastUserInput.setNetmon(networkMonitorCheckBox.isSelected());
                    }
                });
                
                suspendForNetworkMonitorCheckBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                       lastUserInput.setNetmonSuspend(suspendForNetworkMonitorCheckBox.isSelected());
                    }
                });

                mainPanel.add(netmonPanel, new GridBagConstraints(0, 4, 3, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 5, 5), 0, 0));
            }

            JPanel buttonPanel = new JPanel();

            okButton = new JButton();
            ToolkitResources.setLocalizedText(okButton, ToolkitResources.getString("RUN_MIDLET_SUITE.OK"));
            buttonPanel.add(okButton);
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    
                    // Records the path as the next starting location: text that parses as a URL is
                    // kept as it is, an existing file becomes a file URL, and anything else leaves
                    // the previous location unchanged.
                    URL url = null;
                    if (appPath != null) {
                        try {
                            url = new URL(appPath.getText());
                        } catch (MalformedURLException mue) {
                            File f = new File(appPath.getText());
                            if (f.exists()) {
                                try {
                                    url = f.toURI().toURL();
                                } catch (MalformedURLException qqq) {
                                    //should not happen
                                }
                            }
                        }
                        if (url != null) {
                            lastUserInput.setURL(url);
                        }
                    }
                    
                    // Hiding ends the modal wait in runDialogAmsAction, which then reads value.
                    RunOptionsDialog.this.setVisible(false);
                    RunOptionsDialog.this.value = true;
                }
            });

            // OK starts disabled only when there is a path field; run-only dialogs can be
            // confirmed at once. A valid initial path set afterwards enables it again.
            if (appPath != null) {
                okButton.setEnabled(false);
            }
            
            cancelButton = new JButton();
            ToolkitResources.setLocalizedText(cancelButton, ToolkitResources.getString("RUN_MIDLET_SUITE.CANCEL"));
            buttonPanel.add(cancelButton);
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    RunOptionsDialog.this.setVisible(false);
                    RunOptionsDialog.this.value = false;
                }
            });
            
            JButton helpButton = new JButton();
            ToolkitResources.setLocalizedText(helpButton, ToolkitResources.getString("RUN_MIDLET_SUITE.HELP"));
            helpButton.setToolTipText(ToolkitResources.getString("RUN_MIDLET_SUITE.HELP.TOOLTIP"));
        
            buttonPanel.add(helpButton);
          
            // The run help wins when both sections are shown; F1 works anywhere inside the main
            // panel through the input and action maps.
            if (isRun) {
                helpButton.addActionListener(helpTopicsActionForRun);
                mainPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                         .put(KeyStroke.getKeyStroke("F1"), "helpTopicsAction");
                mainPanel.getActionMap().put("helpTopicsAction", helpTopicsActionForRun);
            } else if (isInstall) {
                mainPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                         .put(KeyStroke.getKeyStroke("F1"), "helpTopicsAction");
                mainPanel.getActionMap().put("helpTopicsAction", helpTopicsActionForInstall);
                helpButton.addActionListener(helpTopicsActionForInstall);
            }

            mainPanel.add(buttonPanel, new GridBagConstraints(0, 5, 3, 1, 0.0, 0.0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

            // Enter presses OK, and only while OK is enabled.
            getRootPane().setDefaultButton(okButton);
        }

        public String getDomain() {
            // Returns the raw domain name, not its localized label.
            return (String) domainComboBox.getSelectedItem();
        }

        public boolean getValue() {
            return value;
        }

        public String getJadOrJarPath() {
            // Null for run-only dialogs, which have no path field.
            if (appPath == null) {
                return null;
            }
            return appPath.getText();
        }

        public String getClassName() {
            // Valid only when dscr is a single MIDletDescriptor.
            return((MIDletDescriptor)dscr).getClassName();
        }

        private RunOptions getRunOptions() {
            RunOptions ro = new RunOptions();
            ro.setDebug(debugCheckBox.isSelected());
            // Each suspend flag is combined with its parent checkbox, so a checked but disabled
            // suspend box under an unchecked debug box gives suspend false.
            ro.setSuspend(debugCheckBox.isSelected() && suspendForDebuggerCheckBox.isSelected());
            ro.setNetworkMonitor(networkMonitorCheckBox.isSelected());
            ro.setSuspendNetworkMonitor(networkMonitorCheckBox.isSelected() && suspendForNetworkMonitorCheckBox.isSelected());
            ro.setProfile(profileCheckBox.isSelected());
            ro.setProfileSystem(profileCheckBox.isSelected() && profileSystemClassesCheckBox.isSelected());
            return ro;
        }

        public void setJarOrJadPath(String name) {
            // Does nothing in run-only dialogs.
            if (appPath != null) {
                appPath.setText(name);
            }
        }
    }
}
