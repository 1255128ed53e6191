/*
 * Starting a suite runs none of its code, unlike a device's application manager. start only
 * records the time, tells the memory monitor, prints a line and fires the event. stop gives the
 * elapsed span to the profiler, so a suite counts as running until stopMIDletSuite or removal.
 */
package devicevm;

import com.sun.jme.remoting.CommException;
import com.sun.jme.services.appmanager.AppManagerService;
import com.sun.jme.services.appmanager.AppManagerServiceException;
import com.sun.jme.services.appmanager.AppStateObserver;
import com.sun.jme.services.appmanager.InstallServiceException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;

/**
 * Stand-in (stubs/): the application manager of the device VM stand-in. Installing reads the
 * suite's JAD (and the JAR it names) or the JAR's manifest, and copies the JAR to appdb/ID.jar
 * with its attributes in appdb/ID.properties. A run lasts until it is stopped (the last argument
 * of a run is the tool's run flags: debug, profile, ...; the stand-in runs alike). The observers
 * get the application events (installed 0x1, started 0x102, stopped
 * 0x201, removed 0x100), and the AMS event 20 with the VM's heap (total, then used bytes) once
 * they are added and whenever it changes.
 */
public class DeviceAppManager implements AppManagerService {
    static final int EVENT_APP_INSTALLED = 0x1;
    static final int EVENT_APP_STARTED = 0x102;
    static final int EVENT_APP_STOPPED = 0x201;
    static final int EVENT_APP_REMOVED = 0x100;
    /** AMS event: the VM's total and used memory, two big-endian ints. */
    static final int AMS_MEMORY = 20;
    /** Reason of an InstallServiceException: the suite or its JAR cannot be read. */
    static final int JAD_NOT_FOUND = 1;
    /** Reason of an InstallServiceException: the suite is installed and no update was forced. */
    static final int ALREADY_INSTALLED = 2;

    private final File storage;
    private final DeviceProfiler profiler;
    private final DeviceMemoryMonitor memoryMonitor;
    private final List<AppStateObserver> observers = new CopyOnWriteArrayList<AppStateObserver>();
    private final Map<Integer, Properties> suites = new TreeMap<Integer, Properties>();
    private final Map<Integer, Long> running = new TreeMap<Integer, Long>();
    /** The memory figures the observers were told last; null when a new observer is to be told. */
    private volatile byte[] memoryTold;

    public DeviceAppManager(File storage, DeviceProfiler profiler, DeviceMemoryMonitor memoryMonitor) throws IOException {
        this.storage = storage;
        this.profiler = profiler;
        this.memoryMonitor = memoryMonitor;
        storage.mkdirs();
        File[] files = storage.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            if (name.endsWith(".properties")) {
                Properties suite = new Properties();
                InputStream in = new java.io.FileInputStream(files[i]);
                suite.load(in);
                in.close();
                suites.put(Integer.valueOf(name.substring(0, name.length() - 11)), suite);
            }
        }
        Thread memory = new Thread("Memory status") {
            public void run() {
                while (true) {
                    tellMemory();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        memory.setDaemon(true);
        memory.start();
    }

    public void addAppStateObserver(AppStateObserver observer) {
        observers.add(observer);
        memoryTold = null;
    }

    /**
     * Tells the observers the VM's heap when it changed since they were told last.
     */
    private void tellMemory() {
        Runtime runtime = Runtime.getRuntime();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt((int) runtime.totalMemory());
            out.writeInt((int) (runtime.totalMemory() - runtime.freeMemory()));
        } catch (IOException e) {
            // not on a byte array
        }
        byte[] memory = bytes.toByteArray();
        if (memoryTold != null && Arrays.equals(memory, memoryTold)) {
            return;
        }
        memoryTold = memory;
        for (AppStateObserver observer : observers) {
            try {
                observer.handleAmsEvent(memory, AMS_MEMORY);
            } catch (CommException e) {
                observers.remove(observer);
            }
        }
    }

    public void removeAppStateObserver(AppStateObserver observer) {
        observers.remove(observer);
    }

    private void fire(int appId, int event) {
        for (AppStateObserver observer : observers) {
            try {
                observer.handleAppEvent(appId, event);
            } catch (CommException e) {
                observers.remove(observer);
            }
        }
    }

    private static URL url(String location) throws IOException {
        return location.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*") && !location.matches("[a-zA-Z]:\\\\.*")
                ? new URL(location) : new File(location).toURI().toURL();
    }

    public synchronized int installMIDletSuite(String location, boolean forceUpdate) throws AppManagerServiceException {
        Properties suite = new Properties();
        URL jar;
        try {
            URL source = url(location);
            if (source.getPath().endsWith(".jad")) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(source.openStream(), "UTF-8"));
                for (String line; (line = reader.readLine()) != null;) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        suite.setProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
                reader.close();
                jar = new URL(source, suite.getProperty("MIDlet-Jar-URL", ""));
            } else {
                jar = source;
            }
            JarInputStream in = new JarInputStream(jar.openStream());
            if (in.getManifest() != null) {
                for (Map.Entry<Object, Object> attribute : in.getManifest().getMainAttributes().entrySet()) {
                    if (!suite.containsKey(attribute.getKey().toString())) {
                        suite.setProperty(attribute.getKey().toString(), (String) attribute.getValue());
                    }
                }
            }
            in.close();
        } catch (IOException e) {
            throw new InstallServiceException(JAD_NOT_FOUND, location);
        }
        String name = suite.getProperty("MIDlet-Name");
        if (name == null) {
            throw new InstallServiceException(JAD_NOT_FOUND, location);
        }
        int id = find(name, suite.getProperty("MIDlet-Vendor"));
        if (id != -1 && !forceUpdate) {
            throw new InstallServiceException(ALREADY_INSTALLED, name);
        }
        if (id == -1) {
            id = suites.isEmpty() ? 1 : ((TreeMap<Integer, Properties>) suites).lastKey() + 1;
        }
        try {
            copy(jar, new File(storage, id + ".jar"));
            OutputStream out = new FileOutputStream(new File(storage, id + ".properties"));
            suite.store(out, location);
            out.close();
        } catch (IOException e) {
            throw new InstallServiceException(JAD_NOT_FOUND, location);
        }
        suites.put(id, suite);
        fire(id, EVENT_APP_INSTALLED);
        return id;
    }

    private static void copy(URL from, File to) throws IOException {
        InputStream in = from.openStream();
        OutputStream out = new FileOutputStream(to);
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        out.close();
        in.close();
    }

    /**
     * @return the id of the suite of that name (and vendor, when given), or -1
     */
    private int find(String name, String vendor) {
        for (Map.Entry<Integer, Properties> suite : suites.entrySet()) {
            if (name.equals(suite.getValue().getProperty("MIDlet-Name"))
                    && (vendor == null || vendor.equals(suite.getValue().getProperty("MIDlet-Vendor")))) {
                return suite.getKey();
            }
        }
        return -1;
    }

    private int suite(int id) throws AppManagerServiceException {
        if (!suites.containsKey(id)) {
            throw new AppManagerServiceException("No MIDlet suite " + id);
        }
        return id;
    }

    /**
     * A suite given by its vendor and name, or by its name alone.
     */
    private int suite(String storageName, String name) throws AppManagerServiceException {
        int id = find(name, storageName);
        if (id == -1) {
            id = find(storageName, null);
        }
        if (id == -1) {
            throw new AppManagerServiceException("No MIDlet suite " + name);
        }
        return id;
    }

    public synchronized String[] getInstalledAppList() {
        List<String> names = new ArrayList<String>();
        for (Properties suite : suites.values()) {
            names.add(suite.getProperty("MIDlet-Name"));
        }
        return names.toArray(new String[0]);
    }

    /**
     * The storage names of the suites: "vendor-name", with blanks and commas as '_'.
     */
    public synchronized String[] getStorageNames() {
        List<String> storageNames = new ArrayList<String>();
        for (Properties suite : suites.values()) {
            storageNames.add((suite.getProperty("MIDlet-Vendor", "") + '-' + suite.getProperty("MIDlet-Name"))
                    .replace(' ', '_').replace('\t', '_').replace(',', '_'));
        }
        return storageNames.toArray(new String[0]);
    }

    public synchronized int[] getStorageIds() {
        int[] ids = new int[suites.size()];
        int i = 0;
        for (Integer id : suites.keySet()) {
            ids[i++] = id;
        }
        return ids;
    }

    public synchronized int getAppState(int id) throws AppManagerServiceException {
        suite(id);
        return running.containsKey(id) ? 2 : 1;
    }

    public void runMIDletSuite(int storageId, String midletSuiteName, int flags) throws AppManagerServiceException {
        start(suite(storageId), flags);
    }

    public void runMIDletSuite(String storageName, String midletSuiteName, int flags) throws AppManagerServiceException {
        start(suite(storageName, midletSuiteName), flags);
    }

    private void start(final int id, int flags) {
        synchronized (this) {
            running.put(id, System.currentTimeMillis());
        }
        memoryMonitor.allocated(id, midletClass(id));
        System.out.println("Started " + suites.get(id).getProperty("MIDlet-Name") + " (" + midletClass(id) + ")");
        fire(id, EVENT_APP_STARTED);
    }

    /**
     * The class of the first MIDlet of the suite ("MIDlet-1: name, icon, class").
     */
    synchronized String midletClass(int id) {
        String[] midlet = suites.get(id).getProperty("MIDlet-1", ",,").split(",");
        return midlet.length > 2 ? midlet[2].trim() : "";
    }

    private void stop(int id) {
        Long started;
        synchronized (this) {
            started = running.remove(id);
        }
        if (started != null) {
            profiler.report(midletClass(id), started, System.currentTimeMillis());
            memoryMonitor.freed(id, midletClass(id));
            System.out.println("Stopped " + suites.get(id).getProperty("MIDlet-Name"));
            fire(id, EVENT_APP_STOPPED);
        }
    }

    public void stopMIDletSuite(int storageId, String midletSuiteName) throws AppManagerServiceException {
        stop(suite(storageId));
    }

    public void stopMIDletSuite(String storageName, String midletSuiteName) throws AppManagerServiceException {
        stop(suite(storageName, midletSuiteName));
    }

    public void removeMIDletSuite(int midletSuiteId) throws AppManagerServiceException {
        remove(suite(midletSuiteId));
    }

    public void removeMIDletSuite(String midletSuiteName) throws AppManagerServiceException {
        remove(suite(null, midletSuiteName));
    }

    private void remove(int id) {
        stop(id);
        synchronized (this) {
            suites.remove(id);
            new File(storage, id + ".jar").delete();
            new File(storage, id + ".properties").delete();
        }
        fire(id, EVENT_APP_REMOVED);
    }

    /**
     * Installs, runs until stopped and, when it stops, removes the suite.
     */
    public int executeMIDletSuite(String midletSuiteName, boolean autoTestMode, String autoTestFileName, int flags)
            throws AppManagerServiceException {
        final int id = installMIDletSuite(midletSuiteName, true);
        observers.add(new AppStateObserver() {
            public void handleAppEvent(int appId, int event) {
                if (appId == id && event == EVENT_APP_STOPPED) {
                    observers.remove(this);
                    new Thread() {
                        public void run() {
                            remove(id);
                        }
                    }.start();
                }
            }

            public void handleAmsEvent(byte[] data, int event) {
            }
        });
        start(id, flags);
        return id;
    }

    public void launchAutotester(String autotesterWatchFile, String tempDir) throws AppManagerServiceException {
        throw new AppManagerServiceException("This device has no autotester");
    }
}
