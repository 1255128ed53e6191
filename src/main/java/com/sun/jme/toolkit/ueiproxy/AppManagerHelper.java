package com.sun.jme.toolkit.ueiproxy;

import com.sun.jme.toolkit.device.appmanager.AppManagerException;
import com.sun.jme.toolkit.device.appmanager.InstallException;
import com.sun.jme.toolkit.device.appmanager.api.AppEventListener;
import com.sun.jme.toolkit.device.appmanager.api.AppManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

/**
 * Helps AppManager callbacks to work correctly.
 */
public final class AppManagerHelper implements AppEventListener {
    /**
     * The logger.
     */
    private final static Logger LOGGER = Logger.getLogger(AppManagerHelper.class);
    /**
     * Task manager notified about started tasks.
     */
    private TaskManager taskManager;

    /**
     * This latch should be released when proper event will be received from app manager.
     */
    private CountDownLatch latch;

    /**
     * Device controller for which suite execution or installation is tracking.
     */
    private DeviceController deviceController;

    /**
     * The URL of the downloading application;
     */
    private String url;

    /**
     * Keeps suite key after installation.
     */
    private String suiteKey;
    /**
     * When true then application executing was initiated, otherwise installation was initiated.
     */
    private boolean isExecute;

    /**
     * Class names of the tracked suite's running tasks. It stays null until the first matching
     * task-started event and is reset to null when the last one is destroyed. A class started
     * twice appears twice, and each destroy event removes one entry.
     */
    ArrayList<String> taskClassnames;

    /**
     * Created by executeMIDletSuite and never cleared. Install-error and task events stop it only
     * while it is non-null.
     */
    private CldcRunningAppTask cldcAppTask;

    /**
     * Sets task manager.
     *
     * @param taskManager Task manager instance.
     */
    public void setTaskManager(TaskManager taskManager) {
        this.taskManager = taskManager;
    }

    /**
     * Executes the MIDlet suite.
     *
     * @param deviceController Controller to communicate with SPOT.
     * @param appManager       AppManager JME Service.
     * @param jad              URL of the suite jad file
     * @param removeSuite      unused
     * @param midletClassName  if not null, execute only this MIDlet from suite
     * @param wait             flag passed on to the app manager
     * @param runOptions       Options to run application.
     * @param localFile        if true, a non-http jad is used directly as a local file
     * @throws UeiProxyException if an exception occurred during execution
     */
    public void executeMIDletSuite(DeviceController deviceController, AppManager appManager, String jad, boolean removeSuite,
                                   String midletClassName, boolean wait, RunOptions runOptions, boolean localFile) throws UeiProxyException {
        ServerRunner server = null;
        try {
            // Start local web server if jad URL is not on network yet.
            String url = jad;
            boolean httpUrl = jad.startsWith("http://");
            if (!httpUrl) {
                if (!localFile) {
                    server = new ServerRunner();
                    // The device cannot read host files, so the jad is served at an address
                    // reachable from the device. The server is stopped in the finally block.
                    url = server.startServer(jad, deviceController.getDeviceHostAddress());
                } else {
                    File jadFile = new File(url);
                    if (!jadFile.exists()) {
                        System.out.println("File " + url + " does not exist");
                        return;
                    }
                    url = ("file:///" + jadFile.getAbsolutePath()).replace('\\', '/');
                }
            }

            // If this is localhost address, replace with real address.
            if (!localFile && httpUrl) {
                // The device cannot reach the host through localhost, so that host name is
                // replaced with the host's real address.
                url = ServerRunner.replaceLocalhost(url, deviceController.getDeviceHostAddress().getHostAddress());
            }
            System.out.println("Installing suite from: " + url);

            try {
                // The decoded form is stored because handleAmsEvent decodes event URLs before
                // comparing them. For example, "%20" and "+" both become a space. US-ASCII is
                // always supported, so the catch is only a fallback.
                this.url = URLDecoder.decode(url, "US-ASCII");
            } catch (UnsupportedEncodingException e) {
                this.url = url;
            }

            // Reading the key from the manifest lets descriptor events that carry no URL be
            // matched by key. Task events (258, 513, 515) are ignored while suiteKey is null.
            if (jad.toLowerCase().endsWith(".jar")) {
                readMIDletKey(jad);
            }

            // The task's constructor registers its own callback and shows device output. Every
            // failure path below must therefore stop it.
            cldcAppTask = new CldcRunningAppTask(deviceController,appManager,url);

            this.deviceController = deviceController;
            isExecute = true;
            // Each call gets a fresh latch. It is released by a matching suite descriptor event or
            // by an install error event.
            latch = new CountDownLatch(1);
            // Registered before the app manager is called, so events fired during that call reach
            // this listener.
            deviceController.registerCallback("AppManager", AppEventListener.class, this, "addAppEventListener", "removeAppEventListener");
            try {
                appManager.executeMIDletSuite(url, true, midletClassName, wait, AppManagerHelper.constructRunFlags(runOptions));
                // The task is reported as started only after the app manager call returned without
                // an exception.
                taskManager.addTask(cldcAppTask);
            } catch (AppManagerException e) {
                // If there is error, stop the task.
                cldcAppTask.stop();
                deviceController.unregisterCallback("AppManager", this);
                throw convertAppManagerException(e);
            } catch (RuntimeException e) {
                // If there is error, stop the task.
                cldcAppTask.stop();
                deviceController.unregisterCallback("AppManager", this);
                throw new UeiProxyException("Failed to execute MIDlet suite", e);
            }

            try {
                // Blocks until a descriptor or install error event arrives. An interrupt ends the
                // wait and the method returns normally.
                latch.await();
            } catch (InterruptedException e) {
            }
        } finally {
            // Runs on every exit, including the early return and exceptions.
            if (server != null) {
                server.stopServer();
            }
        }
    }

    /**
     * Gets the error code from byte array.
     *
     * @param arr byte array with error code
     * @return the error code
     */
    private int fromBytes(final byte[] arr) {
        try {
            // Reads the first four bytes as a big-endian int. A null or shorter array yields 0
            // after a warning.
            return new DataInputStream(new ByteArrayInputStream(arr)).readInt();
        } catch (Throwable e) {
            LOGGER.warn("Failed to get the error code from byte array");
            return 0;
        }
    }

    /**
     * Gets download URL value from byte array.
     *
     * @param arr byte array with URL value and error code
     * @return URL value
     */
    static String getUrl(final byte[] arr) {
        // Layout: an int error code, one char, then a length-prefixed modified UTF-8 string. Any
        // read failure yields null.
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(arr));
            stream.readInt();
            stream.readChar();
            return stream.readUTF();
        } catch (Throwable e) {
            LOGGER.warn("Failed to get the download url value from byte array");
            return null;
        }
    }

    /**
     * Handle events about state of Java application. Ignored.
     *
     * @param appEventType Event type
     * @param arg1         value whose meaning depends on event type
     * @param arg2         value whose meaning depends on event type
     */
    public void handleAppEvent(int appEventType, String arg1, int arg2) {
    }

    /**
     * Handle events about state of MIDlet Suite.
     *
     * @param arg       value whose meaning depends on eventType
     * @param eventType Event type
     */
    public void handleAmsEvent(byte[] arg, int eventType) {
        MIDletSuiteDescriptor descriptor;
        String keyValue;
        switch (eventType) {
            case 1: // suite descriptor
                descriptor = MIDletSuiteDescriptor.deserializeMIDletDescriptor(arg);
                if (descriptor != null) {
                    // Decoded so it compares equal to the decoded this.url.
                    String url = descriptor.getUrl();
                    if (url != null) {
                        try {
                            url = URLDecoder.decode(url, "US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                    boolean ok = false;
                    keyValue = descriptor.getSuiteKey();
                    // A URL match records the key the device assigned, replacing any key read from
                    // the manifest.
                    if (url != null && url.equals(this.url)) {
                        this.suiteKey = keyValue;
                        ok = true;
                    } else if ((url == null || url.trim().length() == 0) && this.suiteKey != null
                            && this.suiteKey.equals(keyValue)) {
                        ok = true;
                    }
                    if (ok) {
                        // Release the waiting install or execute call.
                        latch.countDown();
                        // Execution keeps the callback to follow task events for the suite;
                        // installation is finished once the latch is released.
                        if (!isExecute) {
                            deviceController.unregisterCallback("AppManager", this);
                        }
                    }
                }
                break;
            case 10: // install error
                String url = getUrl(arg);
                // An install error with no URL is treated as belonging to the current call.
                boolean gotUrl = (url != null && !url.isEmpty());
                if (gotUrl) {
                    try {
                        url = URLDecoder.decode(url, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                    }
                }
                if (!gotUrl || url.equals(this.url)) {
                    int code = fromBytes(arg);
                    System.out.println(ExceptionTranslator.messageForInstallException(new InstallException("", code, "")));
                    // The waiting install call then returns whatever suiteKey already holds.
                    latch.countDown();
                    if (cldcAppTask!=null) cldcAppTask.stop();
                    deviceController.unregisterCallback("AppManager", this);
                }
                break;
            case 258: // task started
                // Task events are tracked only for an execute call that has both a task and a
                // known suite key.
                if (cldcAppTask==null || suiteKey==null) {
                    break;
                }
                TaskDescriptor taskDescriptor = TaskDescriptor.deserialize(arg);
                if (taskDescriptor!=null && taskDescriptor.getKey().equals(suiteKey)) {
                    if (taskClassnames==null) {
                        taskClassnames = new ArrayList<String>();
                    }
                    taskClassnames.add(taskDescriptor.getClassName());
                }
                break;
            case 513: // task destroyed
                if (cldcAppTask==null || suiteKey==null) {
                    break;
                }
                taskDescriptor = TaskDescriptor.deserialize(arg);
                if (taskDescriptor!=null && taskDescriptor.getKey().equals(suiteKey)) {
                    if (taskClassnames!=null) {
                        taskClassnames.remove(taskDescriptor.getClassName());
                        // When the last tracked task of the suite is destroyed, the run is over.
                        if (taskClassnames.isEmpty()) {
                            cldcAppTask.stop();
                            deviceController.unregisterCallback("AppManager", this);
                            taskClassnames = null;
                        }
                    } else {
                        cldcAppTask.stop();
                        deviceController.unregisterCallback("AppManager", this);
                    }
                }
                break;
            case 515: // error starting application
                if (cldcAppTask==null || suiteKey==null) {
                    break;
                }
                String[] id = MIDletSuiteDescriptor.deserializeStartAppError(arg);
                if (id!=null) {
                    // Rebuilds a key with the same "$$$" separator as DEVIDER. It therefore
                    // matches only suite keys of that form.
                    String key = id[0] + "$$$" + id[1];
                    // A start error ends the run only if no task of the suite is still running.
                    if (key.equals(suiteKey) && (taskClassnames==null || taskClassnames.isEmpty())) {
                        cldcAppTask.stop();
                        deviceController.unregisterCallback("AppManager", this);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the MIDlet suite.
     *
     * @param deviceController Controller to communicate with SPOT.
     * @param appManager       AppManager JME Service.
     * @param storeNameData    choosed application with proper store number/name of the application
     * @param midletClassName  if not null, execute only this MIDlet from suite
     * @param runOptions       Options to run application.
     * @throws UeiProxyException if an error occurred during MIDlet execution
     */
    public void runMIDletSuite(DeviceController deviceController, AppManager appManager, String storeNameData,
                               String midletClassName, RunOptions runOptions) throws UeiProxyException {
        // Created up front, so it already holds callbacks and shows device output. It is stopped
        // when an exception escapes or when no suite is selected.
        CldcRunningAppTask task = new CldcRunningAppTask(deviceController, appManager, null);
        try {
            ArrayList suitesDescriptors = MIDletSuiteDescriptor.getSuitesDescriptors(appManager);
            // Without installed suites nothing runs and no error is raised.
            if (suitesDescriptors == null || suitesDescriptors.size() <= 0) {
                task.stop();
                return;
            }

            boolean isNumberStoreName = false;
            int storeNumber = 0;

            try {
                // Store numbers are 1-based: "3" selects index 2. Text that does not parse as a
                // number is treated as a storage name.
                storeNumber = Integer.parseInt(storeNameData) - 1;
                isNumberStoreName = true;
            } catch (NumberFormatException nfe) {
            }

            if (isNumberStoreName) {
                // An out-of-range number silently runs nothing.
                if (storeNumber > -1 && storeNumber < suitesDescriptors.size()) {
                    MIDletSuiteDescriptor descriptor = (MIDletSuiteDescriptor) suitesDescriptors.get(storeNumber);
                    // Gives the task the URL it uses to recognise its task-started events.
                    task.setUrl(descriptor.getUrl());
                    taskManager.addTask(task);
                    if (midletClassName == null) {
                        appManager.runMIDletSuite(descriptor.getName(), descriptor.getVendor(), AppManagerHelper.constructRunFlags(runOptions));
                    } else {
                        String className = descriptor.getClassName(midletClassName);
                        if (className != null) {
                            // The target is passed as className + "$$$" + midletClassName.
                            appManager.runMIDletSuite(descriptor.getName(), descriptor.getVendor(), className + DEVIDER + midletClassName, AppManagerHelper.constructRunFlags(runOptions));
                        } else {
                            task.stop();
                        }
                    }
                } else {
                    task.stop();
                }
            } else {
                // Every descriptor whose storage name matches is run; the loop does not stop at
                // the first match.
                boolean found = false;
                for (Iterator iterator = suitesDescriptors.iterator(); iterator.hasNext(); ) {
                    MIDletSuiteDescriptor descriptor = (MIDletSuiteDescriptor) iterator.next();
                    if (constructBaseStorageName(descriptor.getName(), descriptor.getVendor()).equals(storeNameData)) {
                        found = true;
                        task.setUrl(descriptor.getUrl());
                        taskManager.addTask(task);
                        if (midletClassName == null) {
                            appManager.runMIDletSuite(descriptor.getName(), descriptor.getVendor(), AppManagerHelper.constructRunFlags(runOptions));
                        } else {
                            String className = descriptor.getClassName(midletClassName);
                            if (className != null) {
                                appManager.runMIDletSuite(descriptor.getName(), descriptor.getVendor(), className + DEVIDER + midletClassName, AppManagerHelper.constructRunFlags(runOptions));
                            } else {
                                task.stop();
                            }
                        }
                    }
                }
                if (!found) {
                    task.stop();
                }
            }
        } catch (AppManagerException e) {
            task.stop();
            throw convertAppManagerException(e);
        } catch (RuntimeException e) {
            task.stop();
            throw new UeiProxyException("Failed to run MIDlet suite", e);
        }
    }

    /**
     * Installs the MIDlet suite.
     *
     * @param deviceController Controller to communicate with SPOT.
     * @param appManager       AppManager JME Service.
     * @param jad              URL of the suite jad file
     * @param overwrite        true if existing suite should be replaced
     * @param localFile        if true, a non-http jad is used directly as a local file, otherwise it is served by a local server.
     * @param message          Can be null. The message, which can be recommended for user.
     * @return Returns suite key(name/vendor) or null when the local file does not exist.
     * @throws UeiProxyException if an error occured during MIDlet installation
     */
    public String installMIDletSuite(DeviceController deviceController, AppManager appManager, String jad, boolean overwrite,
                                     boolean localFile, final String message) throws UeiProxyException {
        ServerRunner server = null;
        try {
            // Start local web server if jad URL is not on network yet.
            String url = jad;
            boolean httpUrl = jad.startsWith("http://");
            if (!httpUrl) {
                if (!localFile) {
                    server = new ServerRunner();
                    // Serves the jad at an address the device can reach; the finally block stops
                    // the server.
                    url = server.startServer(jad, deviceController.getDeviceHostAddress());
                } else {
                    File jadFile = new File(url);
                    if (!jadFile.exists()) {
                        System.out.println("File " + url + " does not exist");
                        return null;
                    }
                    url = ("file:///" + jadFile.getAbsolutePath()).replace('\\', '/');
                }
            }

            // If this is localhost address, replace with real address.
            if (!localFile && httpUrl) {
                url = ServerRunner.replaceLocalhost(url, deviceController.getDeviceHostAddress().getHostAddress());
            }
            System.out.println("Installing suite from: " + url);

            try {
                // Stored decoded to match the decoded URLs compared in handleAmsEvent.
                this.url = URLDecoder.decode(url, "US-ASCII");
            } catch (UnsupportedEncodingException e) {
                // can not happen
                this.url = url;
            }

            // Always wait for the installation result.
            boolean wait = true;

            this.suiteKey = null;
            // For a jar, the key is taken from its manifest so that URL-less descriptor events can
            // still be matched.
            if (jad.toLowerCase().endsWith(".jar")) {
                readMIDletKey(jad);
            }
            this.deviceController = deviceController;
            latch = new CountDownLatch(1);
            // Registered before the install call so that its events are not missed.
            deviceController.registerCallback("AppManager", AppEventListener.class, this,
                    "addAppEventListener", "removeAppEventListener");
            isExecute = false;
            try {
                appManager.installMIDletSuite(url, overwrite, message);
            } catch (InstallException e) {
                deviceController.unregisterCallback("AppManager", this);
                throw convertInstallException(url, e);
            } catch (AppManagerException e) {
                deviceController.unregisterCallback("AppManager", this);
                throw convertAppManagerException(e);
            } catch (RuntimeException e) {
                deviceController.unregisterCallback("AppManager", this);
                throw new UeiProxyException("Failed to install MIDlet suite", e);
            }
            // wait is always true here, so a completed install returns from this branch.
            if (wait) {
                // returns MIDlet key value if wait was set to true
                try {
                    latch.await();
                } catch (InterruptedException e) {
                }
                // This is the key recorded from the matching descriptor event, or else the one
                // read from the manifest. After an install error it is the manifest key, or null.
                return this.suiteKey;
            }
        } finally {
            if (server != null) {
                server.stopServer();
            }
        }
        return null;
    }

    /**
     * Builds suite key by reading manufacter and name of the midlet.
     *
     * @param jarOrJad URL of the suite jad file
     */
    private void readMIDletKey(final String jarOrJad) {
        InputStream is = null;
        try {
            JarInputStream jis = null;
            try {
                if (jarOrJad.toLowerCase().startsWith("http://")) {
                    is = new URL(jarOrJad).openStream();
                } else {
                    File jadOrJarFile = new File(jarOrJad);
                    is = new FileInputStream(jadOrJarFile);
                }
                // Only called for paths ending in ".jar", so the stream is read as a jar.
                jis = new JarInputStream(is);
                final Manifest manifest = jis.getManifest();
                if (manifest == null) {
                    // A missing manifest, name or vendor ends the call with an unchecked
                    // exception, which is not a UeiProxyException.
                    throw new RuntimeException("Jar file contains no manifest");
                }
                if (manifest != null) {
                    final Attributes attr = manifest.getMainAttributes();
                    final Iterator iter = attr.keySet().iterator();
                    String name = null, vendor = null;
                    while (iter.hasNext()) {
                        final Attributes.Name key = (Attributes.Name) iter.next();
                        final String keyName = key.toString();
                        // Attribute names are compared case-sensitively as strings.
                        if (keyName.toString().equals("MIDlet-Name")) {
                            name = (String) attr.get(key);
                        } else if (keyName.equals("MIDlet-Vendor")) {
                            vendor = (String) attr.get(key);
                        }
                    }
                    if (name == null || vendor == null) {
                        throw new RuntimeException("Suite name or vendor was not found in manifest");
                    }
                    // Sets the key that URL-less descriptor events and task events are matched
                    // against.
                    suiteKey = MIDletSuiteDescriptor.getKey(name, vendor);
                }
            } finally {
                if (jis != null) {
                    jis.close();
                }
            }
        } catch (IOException e) {
            // I/O failures also surface as unchecked exceptions.
            throw new RuntimeException(e);
        } finally {
            // Closing the underlying stream again after the jar stream is a no-op for a
            // FileInputStream. It still matters when the JarInputStream was never created.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Removes the MIDlet suite.
     *
     * @param appManager   AppManager JME Service.
     * @param storeNameData proper store number/name of the application
     * @throws UeiProxyException if an error occurred during MIDlet suite remove
     */
    public void removeMIDletSuite(AppManager appManager, String storeNameData) throws UeiProxyException {
        try {
            ArrayList suitesDescriptors = MIDletSuiteDescriptor.getSuitesDescriptors(appManager);
            if (suitesDescriptors == null || suitesDescriptors.size() <= 0) {
                return;
            }

            boolean isNumberStoreName = false;
            int storeNumber = 0;

            try {
                // Store numbers are 1-based, matching runMIDletSuite.
                storeNumber = Integer.parseInt(storeNameData) - 1;
                isNumberStoreName = true;
            } catch (NumberFormatException nfe) {
            }

            if (isNumberStoreName) {
                if (storeNumber > -1 && storeNumber < suitesDescriptors.size()) {
                    MIDletSuiteDescriptor descriptor = (MIDletSuiteDescriptor) suitesDescriptors.get(storeNumber);
                    appManager.removeMIDletSuite(descriptor.getName(), descriptor.getVendor());
                }
            } else {
                // "all" in any letter case removes every suite. A numeric argument is never
                // treated as a name.
                if (storeNameData.equalsIgnoreCase("all")) {
                    for (Iterator iterator = suitesDescriptors.iterator(); iterator.hasNext(); ) {
                        MIDletSuiteDescriptor descriptor = (MIDletSuiteDescriptor) iterator.next();
                        appManager.removeMIDletSuite(descriptor.getName(), descriptor.getVendor());
                    }
                } else {
                    for (Iterator iterator = suitesDescriptors.iterator(); iterator.hasNext(); ) {
                        MIDletSuiteDescriptor descriptor = (MIDletSuiteDescriptor) iterator.next();
                        if (constructBaseStorageName(descriptor.getName(), descriptor.getVendor()).equals(storeNameData)) {
                            appManager.removeMIDletSuite(descriptor.getName(), descriptor.getVendor());
                            // Only the first suite with this storage name is removed.
                            break;
                        }
                    }
                }
            }
        } catch (AppManagerException e) {
            throw convertAppManagerException(e);
        } catch (RuntimeException e) {
            throw new UeiProxyException("Failed to remove MIDlet suite", e);
        }
    }

    /**
     * Separator between a class name and a MIDlet class name in run requests, and between the two
     * parts of start-error keys.
     */
    static final String DEVIDER = "$$$";

    public String constructBaseStorageName(String name, String vendor) {
        // Space, tab and comma become '_', e.g. vendor "My Vendor", name "Demo,App" gives
        // "My_Vendor-Demo_App". Hyphens are kept, so vendor "a-b" with name "c" and vendor "a"
        // with name "b-c" both give "a-b-c".
        return (vendor + '-' + name).replace(' ', '_').replace('\t', '_').replace(',', '_');
    }

    /**
     * Launches autotester.
     *
     * @param appManager AppManager JME Service.
     * @param urls       space separated list of URLs
     * @param entryPoint test entry point
     * @throws UeiProxyException if an error occurred during launching autotester
     */
    public void launchAutotester(final AppManager appManager, String urls, String entryPoint) throws UeiProxyException {
        try {
            // Form encoding turns the separating spaces into '+'. If encoding fails, the original
            // string is passed on.
            urls = URLEncoder.encode(urls, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Here, we ignore UnsupportedEncodingException.
        }
        try {
            appManager.launchAutotester(urls, entryPoint);
        } catch (InstallException e) {
            // The error message shows the encoded form of the URLs.
            throw convertInstallException(urls, e);
        } catch (AppManagerException e) {
            throw convertAppManagerException(e);
        } catch (RuntimeException e) {
            throw new UeiProxyException("Failed to launch autotester", e);
        }
    }

    /**
     * Reads device properties and returns the flag of the removeMIDletSuite property.
     *
     * @param directory device directory
     * @return the flag of the removeMIDletSuite property
     * @throws java.io.IOException if properties file can't be readen
     */
    public static boolean isRemoveMIDletSuite(final File directory) throws IOException {
        try {
            final Properties props = getDeviceProps(directory);
            String removeSuite = props.getProperty("removeMIDletSuite");
            if (removeSuite == null) {
                // the property defaults to true
                removeSuite = "true";
            }
            // Only the exact lower-case "false" disables removal; "False" or "no" count as true.
            return !Boolean.FALSE.toString().equals(removeSuite);
        } catch (FileNotFoundException fnfe) {
            LOGGER.warn("Failed to load the device.properties file");
            // A missing device.properties means the default of true.
            return true;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Reads the domain value from device properties.
     *
     * @param directory the device directory
     * @return the value of the domain property
     * @throws java.io.IOException if properties file can't be readen
     */
    public static String getDomain(File directory) throws IOException {
        String domain = null;
        try {
            final Properties props = getDeviceProps(directory);
            domain = props.getProperty("runtime.internal.security.domain");

        } catch (FileNotFoundException fnfe) {
            LOGGER.warn("Failed to load the device.properties file");
        } catch (IOException e) {
            throw e;
        }
        // Falls back to "maximum" when the file or the property is absent.
        return domain == null ? "maximum" : domain;
    }

    /**
     * Gets device properties.
     *
     * @param directory the device directory
     * @return Properties object with device properties
     * @throws java.io.IOException if properties file can't be readen
     */
    private static Properties getDeviceProps(File directory) throws IOException {
        // The file is <directory>/device.properties.
        final String deviceProps = directory.getAbsolutePath() + File.separatorChar + "device.properties";
        final Properties props = new Properties();
        FileInputStream deviceXmlIns = null;
        try {
            deviceXmlIns = new FileInputStream(deviceProps);
            // Properties.load on a byte stream reads the file as ISO 8859-1.
            props.load(deviceXmlIns);
        } finally {
            if (deviceXmlIns != null) {
                deviceXmlIns.close();
            }
        }
        return props;
    }

    /**
     * Converts InstallException to UeiProxyException.
     */
    private static UeiProxyException convertInstallException(String url, InstallException install) {
        final String message = ExceptionTranslator.messageForInstallException(install);
        // The translated message travels as the cause of a plain Exception.
        return new UeiProxyException("A problem occurred during deploying application from " + url, new Exception(message));
    }

    /**
     * Converts an AppManagerException to UeiProxyException.
     */
    private static UeiProxyException convertAppManagerException(AppManagerException e) {
        return new UeiProxyException("A problem occurred during invoking Java ME Service", e);
    }


    /**
     * Constructs run flags value from <code>RunOptions</code> instance.
     *
     * @param runOptions <code>RunOptions</code> instance to convert.
     * @return Constructed run flags.
     */
    public static int constructRunFlags(RunOptions runOptions) {
        // Bits: 1 debug, 2 suspend, 4 profile, 8 profile system, 0x10 network monitor, 0x20 memory
        // monitor. Suspend is set only with debug, and profile system only with profile. Example:
        // debug, suspend and memory monitor give 1|2|0x20 = 0x23 = 35.
        int runFlags = 0;
        if (runOptions.isDebug()) {
            runFlags |= 1;
            if (runOptions.isSuspend()) {
                runFlags |= 2;
            }
        }
        if (runOptions.isProfile()) {
            runFlags |= 4;
            if (runOptions.isProfileSystem()) {
                runFlags |= 8;
            }
        }
        if (runOptions.isNetworkMonitor()) {
            runFlags |= 0x10;
        }
        if (runOptions.isMemoryMonitor()) {
            runFlags |= 0x20;
        }
        return runFlags;
    }

    /**
     * Creates run options instance from flags value.
     *
     * @param runFlags run flags value.
     * @return Created run options instance.
     */
    public static RunOptions constructRunOptions(int runFlags) {
        // The inverse of constructRunFlags with the same dependencies. For example, flags 2 alone
        // give neither debug nor suspend.
        RunOptions runOptions = new RunOptions();
        runOptions.setDebug((runFlags & 1) != 0);
        if (runOptions.isDebug()) {
            runOptions.setSuspend((runFlags & 2) != 0);
        }
        runOptions.setProfile((runFlags & 4) != 0);
        if (runOptions.isProfile()) {
            runOptions.setProfileSystem((runFlags & 8) != 0);
        }
        runOptions.setNetworkMonitor((runFlags & 0x10) != 0);
        runOptions.setMemoryMonitor((runFlags & 0x20) != 0);
        return runOptions;
    }

    /**
     * Returns the store number of the suite from app manager
     * @param appManager AppManager JME Service.
     * @param suiteID ID of thw suite provided by app manager
     * @return number of the suite passed
     * @throws AppManagerException happens when invoking app manager
     */
    public int getStorageNumberForSuiteID(AppManager appManager, int suiteID) throws AppManagerException {
        String suitesDescriptors[] = appManager.getInstalledAppList();
        for (int i = 0; i < suitesDescriptors.length; i++) {
            String descriptor = suitesDescriptors[i];
            MIDletSuiteInfoParser parserInfo = new MIDletSuiteInfoParser(descriptor);
            int storageSuiteID = parserInfo.getSuiteId();
            if (suiteID == storageSuiteID) {
                // Positions are returned 1-based, like the store numbers accepted above.
                return i + 1;
            }
        }
        // An unknown ID is reported with an unchecked exception rather than an
        // AppManagerException.
        throw new IllegalArgumentException("Suite ID " + suiteID + " not found.");
    }
}
