/*
 * Runs emulator shutdown for one device by tracking the tasks running on it and stopping them
 * through the device's AppManager, then counting down a shutdown latch. start registers this
 * object for device-state callbacks and opens the device connection, and the first CONNECTED state
 * for this device then registers it for app events. AMS and app events add or remove entries in
 * the tasks map and the stopping-key set, and each change wakes threads waiting on the tasks
 * monitor. close does its work on a new thread: a paused VM is first resumed and stopping waits
 * for the resumed state in setVMState, otherwise tasks are stopped at once.
 */
package com.sun.jme.emulator.ui.frame;

import com.sun.jme.emulator.events.spi.EventManagerSpi;
import com.sun.jme.toolkit.device.appmanager.api.AppEventListener;
import com.sun.jme.toolkit.device.appmanager.api.AppManager;
import com.sun.jme.toolkit.device.profiler.api.Profiler;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceState;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceStateListener;
import com.sun.jme.toolkit.remoting.client.api.DeviceConnectionManager;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;
import com.sun.jme.toolkit.ueiproxy.TaskDescriptor;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

/**
 * With XmlAccessType.NONE only annotated members are bound, so tipShown is the only field mapped
 * to the application element.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "application")
public class Application implements Closeable, AppEventListener, DeviceStateListener {
    private static final Logger LOGGER = Logger.getLogger(Application.class);
    /**
     * Kept as a field so the tip dialog and showDialogAndCloseEmulator read the same checkbox
     * after the modal dialog closes.
     */
    private final transient JCheckBox checkBox = new JCheckBox(ToolkitResources.getString(
            "HOT_DEPLOYMENT.DO_NOT_SHOW"));
    /**
     * setVMState reacts only to these two codes and ignores all others.
     */
    private final static int JAVACALL_LIFECYCLE_MIDLET_PAUSED = 11;
    private final static int JAVACALL_LIFECYCLE_MIDLET_RESUMED = 12;
    /**
     * HotDeployment support...
     */
    private Object cldcDetectionObject;
    private JFrame frame;
    private CountDownLatch shutdownLatch;
    private DeviceConnectionManager deviceConnectionManager;
    private ObjectServerConnection deviceManagerConnection;
    private ObjectServerConnection deviceConnection;
    private AtomicInteger deviceIdHolder;
    private Profiler profiler = null;
    /**
     * Set from paused and resumed VM states. close reads it to choose between resuming first and
     * stopping at once.
     */
    private AtomicBoolean isVMSuspended = new AtomicBoolean(false);
    /**
     * Set by close while the VM is paused, so the next resumed state starts stopAllTasks.
     */
    private AtomicBoolean isCloseAction = new AtomicBoolean(false);
    private AtomicBoolean isAppEventListenerRegistred = new AtomicBoolean(false);
    /**
     * getAndSet in close lets only the first close do any work. Later calls start a thread that
     * returns at once.
     */
    private AtomicBoolean isClosed = new AtomicBoolean(false);
    /**
     * Keyed by task key. The map also serves as the monitor for wait and notifyAll between the
     * event handlers and stopAllTasks.
     */
    private ConcurrentHashMap<String, TaskDescr> tasks = new ConcurrentHashMap<String, TaskDescr>();
    /**
     * Holds an (appID, className) pair for each task added by event 258. Removing a pair on event
     * 517 ends the stop-wait for that task.
     */
    private Set<StoppingMIDletKey> stoppingMIDletKeys = Collections.synchronizedSet(new HashSet<StoppingMIDletKey>());
    /**
     * Set only after start opens the device connection. Until then vmStateChanged drops every
     * state.
     */
    private static Application instance;
    @XmlAttribute
    protected boolean tipShown;

    /**
     * Needs deviceManagerConnection, deviceConnectionManager and deviceIdHolder to be set first. A
     * failure is logged and leaves instance unset.
     */
    public synchronized void start() {
        try {
            deviceManagerConnection.registerCallback("DeviceRegistrationManager", DeviceStateListener.class, this,
                    "addDeviceStateListener", "removeDeviceStateListener");
            deviceConnection = deviceConnectionManager.openDeviceConnection(deviceIdHolder.get());
            instance = this;
        } catch (Exception e) {
            LOGGER.error("Failed to start Application object", e);
        }
    }

    public static void vmStateChanged(int vmState) {
        if (null != instance) {
            instance.setVMState(vmState);
        }
    }

    public void setVMState(int vmState) {
        switch (vmState) {
            case JAVACALL_LIFECYCLE_MIDLET_PAUSED:
                isVMSuspended.set(true);
                break;
            case JAVACALL_LIFECYCLE_MIDLET_RESUMED:
                isVMSuspended.set(false);
                // A close arrived while the VM was paused, so stopping starts now on its own
                // thread. stopAllTasks can block on waits and modal dialogs, so the caller of
                // setVMState is not held up.
                if (isCloseAction.get()) {
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            stopAllTasks();
                        }
                    }, "Emulator stopping thread after VM resume");
                    thread.start();
                }
                break;
        }
    }

    public void setDeviceIdHolder(AtomicInteger deviceIdHolder) {
        this.deviceIdHolder = deviceIdHolder;
    }

    public void setDeviceConnectionManager(DeviceConnectionManager deviceConnectionManager) {
        this.deviceConnectionManager = deviceConnectionManager;
    }

    public void setDeviceManagerConnection(ObjectServerConnection deviceManagerConnection) {
        this.deviceManagerConnection = deviceManagerConnection;
    }

    public void setCldcDetectionObject(Object cldcDetectionObject) {
        this.cldcDetectionObject = cldcDetectionObject;
    }

    public void setFrame(JFrame frame) {
        this.frame = frame;
    }

    public void setShutdownLatch(CountDownLatch shutdownLatch) {
        this.shutdownLatch = shutdownLatch;
    }

    /**
     * The finally makes the AppManager unregister run even if the first unregister throws.
     * Exceptions from either call are discarded.
     */
    public void stop() {
        try {
            try {
                deviceManagerConnection.unregisterCallback("DeviceRegistrationManager", this);
            } finally {
                deviceConnection.unregisterCallback("AppManager", this);
            }
        } catch (Exception e) {
            //  NOP
        }
    }

    public void close() throws IOException {
        // close returns immediately, and all its work runs on the "Emulator stopping thread".
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (isClosed.getAndSet(true)) {
                    return;
                }
                try {
                    // When paused, close only sets isCloseAction and injects a resume event, and
                    // setVMState later calls stopAllTasks. If no EventBridge object is found, no
                    // resume is injected.
                    if (isVMSuspended.get()) {
                        isCloseAction.set(true);
                        EventManagerSpi eventManager = (EventManagerSpi) deviceConnection.findObject(
                                EventManagerSpi.class, "EventBridge");
                        if (eventManager != null) {
                            eventManager.injectResumeEvent();
                        }
                    } else {
                        stopAllTasks();
                    }
                } catch (Exception e) {
                    LOGGER.error("Failed to call a method on the ProfilerService or AppManager objects", e);
                }
            }
        }, "Emulator stopping thread");
        thread.start();
    }


    public void stateChanged(int deviceId, DeviceState oldState, DeviceState newState) {
        LOGGER.debug("stateChanged(),deviceId: " + deviceId + ", oldState: " + oldState + ", newState: " + newState);
        // Ignores other devices. States are compared by name rather than by reference.
        if (deviceId == deviceIdHolder.get()) {
            if (DeviceState.CONNECTED.getName().equals(newState.getName())) {
                synchronized (this) {
                    // Checked and set under the lock, so repeated CONNECTED events register the
                    // listener only once. A failed registration leaves the flag false, so a later
                    // CONNECTED event tries again.
                    if (!isAppEventListenerRegistred.get()) {
                        try {
                            deviceConnection.registerCallback("AppManager", AppEventListener.class, this,
                                    "addAppEventListener", "removeAppEventListener");
                            isAppEventListenerRegistred.set(true);
                        } catch (Exception e) {
                            LOGGER.error("Failed to register a AppEventListener", e);
                        }
                    }
                }
            }
        }
    }


    @Override
    public void handleAppEvent(int appId, String eventData, int event) {
        switch (event) {
            // Removes the key built from appId and eventData, where eventData is matched against
            // the class name recorded by event 258. notifyAll lets a thread in stopAllTasks
            // recheck its wait condition.
            case 517:
                synchronized (tasks) {
                    stoppingMIDletKeys.remove(new StoppingMIDletKey(appId, eventData));
                    tasks.notifyAll();
                }
                break;
        }

    }

    @Override
    public void handleAmsEvent(byte[] dataBlob, int eventType) {
        switch (eventType) {
            // Removes the task from the concurrent map outside the lock. The lock is then taken
            // only because notifyAll requires holding the monitor.
            case 13: {
                TaskDescriptor taskDescr = TaskDescriptor.deserialize(dataBlob);
                if (taskDescr != null) {
                    String taskKey = taskDescr.getTaskKey();
                    if (tasks.containsKey(taskKey)) {
                        tasks.remove(taskKey);
                    }
                    synchronized (tasks) {
                        tasks.notifyAll();
                    }
                }
            }
            break;

            // The check and put share the lock, so a repeated event for the same key keeps the
            // first descriptor and adds no second stopping key.
            case 258: {
                TaskDescriptor taskDescr = TaskDescriptor.deserialize(dataBlob);
                if (taskDescr != null) {
                    String taskKey = taskDescr.getTaskKey();
                    synchronized (tasks) {
                        if (!tasks.containsKey(taskKey)) {
                            tasks.put(taskKey, new TaskDescr(taskDescr.getName(), taskDescr.getVendor(),
                                    taskDescr.getClassName(), taskDescr.getAppID()));
                            stoppingMIDletKeys.add(new StoppingMIDletKey(taskDescr.getAppID(), taskDescr.getClassName()));
                        }
                    }
                }
            }
            break;

            // Handled the same way as event 13: the task is removed and the waiters are woken.
            case 513: {
                TaskDescriptor taskDescr = TaskDescriptor.deserialize(dataBlob);
                if (taskDescr != null) {
                    String taskKey = taskDescr.getTaskKey();
                    if (tasks.containsKey(taskKey)) {
                        tasks.remove(taskKey);
                    }
                    synchronized (tasks) {
                        tasks.notifyAll();
                    }
                }
            }
            break;
        }
    }

    /**
     * Settles profiler data, stops each tracked MIDlet and waits for it, stops each distinct
     * suite, and then shows the tip dialog and counts down the latch.
     */
    private void stopAllTasks() {
        try {
            profiler = (Profiler) deviceConnection.findObject(Profiler.class, "Profiler");
            if (profiler != null) {
                // When profile data exists and listeners are registered, the user is asked.
                // Answering No removes the listeners, and answering Yes leaves them. Otherwise the
                // snapshot data is freed.
                if (profiler.isProfileDataAvailable() && profiler.hasListeners()) {
                    if (JOptionPane.showConfirmDialog(frame,
                            ToolkitResources.getString("PROFILER.DATA_LEFT_UNPROCESSED"),
                            frame.getTitle(), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                        profiler.removeAllProfileDataListeners();
                        // just stop tasks normally
                    }
                } else {
                    profiler.freeSnapshotData();
                }
            }

            AppManager appManager = (AppManager) deviceConnection.findObject(AppManager.class, "AppManager");
            if (appManager != null) {
                Set<TaskDescr> tasksForStopping = new HashSet<TaskDescr>();
                // Iterates over a copy of the keys, so removals by event handlers don't disturb
                // the loop. Each task is read again under the lock and skipped if it is already
                // gone.
                ArrayList<String> copyTasksIDs = new ArrayList<String>(tasks.keySet());
                for (String taskKey : copyTasksIDs) {
                    TaskDescr taskDescr;
                    // stop each MIDlet and wait until it is removed or reported as destroyed
                    synchronized (tasks) {
                        taskDescr = tasks.get(taskKey);
                    }
                    if (taskDescr != null) {
                        appManager.stopMIDletSuite(taskDescr.getName(), taskDescr.getVendor(),
                                taskDescr.getClassName());
                        StoppingMIDletKey stoppingMIDletKey = new StoppingMIDletKey(taskDescr.getAppID(),
                                taskDescr.getClassName());
                        // The suite entry has a null class name and appID -1, and TaskDescr
                        // equality ignores appID. So tasks (A, V, C1) and (A, V, C2) collapse into
                        // one entry (A, V, null), and that suite is stopped once.
                        tasksForStopping.add(new TaskDescr(taskDescr.getName(), taskDescr.getVendor(), null, -1));
                        synchronized (tasks) {
                            // Waits until the task is removed by event 13 or 513, or its stopping
                            // key is removed by event 517. The loop rechecks after each wakeup
                            // because notifyAll also fires for other tasks. The wait has no
                            // timeout.
                            while (tasks.containsKey(taskKey) && stoppingMIDletKeys.contains(stoppingMIDletKey)) {
                                tasks.wait();
                            }
                        }
                    }
                }
                // then stop the whole MIDlet suites
                for (TaskDescr taskDescr : tasksForStopping) {
                    // A null class name passed to stopMIDletSuite here targets the whole suite by
                    // name and vendor.
                    appManager.stopMIDletSuite(taskDescr.getName(), taskDescr.getVendor(), null);
                }
            }
            // Reached even when no AppManager is found. If an exception is thrown earlier, the
            // shutdown latch is counted down in the catch block.
            showDialogAndCloseEmulator();
        } catch (Exception e) {
            LOGGER.error("Failed to call a method on the ProfilerService or AppManager objects", e);
            // The latch is counted down on failure too, so whoever waits on it still proceeds.
            shutdownLatch.countDown();
        }
    }

    private void showDialogAndCloseEmulator() {
        // The dialog is modal, so setVisible blocks until OK is pressed. tipShown changes only
        // when the dialog was actually shown.
        if (!tipShown && cldcDetectionObject != null) {
            new ShowTipDialog(frame).setVisible(true);
            // ensure the state is changed only if a dialog is shown 
            tipShown = checkBox.isSelected();
        }
        // Counted down on every path through this method, whether or not the dialog was shown.
        shutdownLatch.countDown();
    }

    class ShowTipDialog extends JDialog {
        /**
         * Modal dialog, whose checkbox starts with the current tipShown value.
         */
        ShowTipDialog(Frame frame) {
            super(frame, ToolkitResources.getString("HOT_DEPLOYMENT.TITLE"), true);
            checkBox.setSelected(tipShown);
            setContentPane(new JPanel() {
                {
                    setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
                    setLayout(new BorderLayout(8, 8));
                    add(new JLabel(ToolkitResources.getString("HOT_DEPLOYMENT.MESSAGE")), BorderLayout.NORTH);
                    add(checkBox, BorderLayout.CENTER);
                    add(new Box(BoxLayout.X_AXIS) {
                        {
                            add(Box.createGlue());
                            JButton ok = new JButton();
                            ToolkitResources.setLocalizedText(ok, ToolkitResources.getString("OK"));
                            add(ok);
                            add(Box.createGlue());
                            ok.addActionListener(new ActionListener() {
                                public void actionPerformed(ActionEvent evt) {
                                    // Hiding and disposing the dialog returns control from the
                                    // blocking setVisible call in showDialogAndCloseEmulator.
                                    setVisible(false);
                                    dispose();
                                }
                            });
                        }
                    }, BorderLayout.SOUTH);
                }
            });
            pack();
            setLocationRelativeTo(null);
        }
    }

    /**
     * Value key used for membership in stoppingMIDletKeys. equals and hashCode both use the same
     * (appID, className) pair, so a key built from event 517 matches one built from a TaskDescr.
     */
    private class StoppingMIDletKey {
        private int appID;
        private String className;

        public StoppingMIDletKey(int appID, String className) {
            this.appID = appID;
            this.className = className;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(new Object[]{appID, className});
        }

        @Override public boolean equals(Object obj) {
            if (obj instanceof StoppingMIDletKey) {
                StoppingMIDletKey mk = (StoppingMIDletKey) obj;
                return Arrays.equals(
                        new Object[]{appID, className},
                        new Object[]{mk.appID, mk.className}
                );
            }
            return false;
        }
    }

    /**
     * Snapshot of one task's descriptor as stored in the tasks map.
     */
    private class TaskDescr {

        private String name;
        private String vendor;
        private String className;
        private int appID;

        public TaskDescr(String name, String vendor, String className, int appID) {
            this.name = name;
            this.vendor = vendor;
            this.className = className;
            this.appID = appID;
        }

        String getName() {
            return name;
        }

        String getVendor() {
            return vendor;
        }

        String getClassName() {
            return className;
        }

        int getAppID() {
            return appID;
        }

        /**
         * Built from name, vendor and className, matching equals. appID is left out, so tasks that
         * differ only in appID are equal.
         */
        @Override public int hashCode() {
            return Arrays.hashCode(new Object[]{name, vendor, className});
        }

        @Override public boolean equals(Object obj) {
            if (obj instanceof TaskDescr) {
                TaskDescr td = (TaskDescr) obj;
                return Arrays.equals(
                        new Object[]{name, vendor, className},
                        new Object[]{td.name, td.vendor, td.className}
                );
            }
            return false;
        }
    }

}
