/*
 * Runs the device-vm and cdc-vm modules inside this JVM, each with the test module capture,
 * through a Container that startProcess starts on a background thread. The capture bean hands back
 * the process's object server and shutdown latch through static fields of Capture. The tests poll
 * those fields until the services they need are registered. The first test drives AppManager,
 * MemoryMonitor and Profiler, collects their callbacks as strings in events, and checks the status
 * bar's MemoryIndicator; it ends by counting down the latch. The second test starts a CDC
 * application through CdcAppManager and expects the process to end with it.
 */
package com.sun.jme.toolkit.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.jme.emulator.ui.frame.MemoryIndicator;
import com.sun.jme.toolkit.bootstrap.Container;
import com.sun.jme.toolkit.bridge.memorymonitor.MemoryMonitorAdapterMBean;
import com.sun.jme.toolkit.device.appmanager.InstallException;
import com.sun.jme.toolkit.device.appmanager.api.AppEventListener;
import com.sun.jme.toolkit.device.appmanager.api.AppManager;
import com.sun.jme.toolkit.device.cdcappmanager.api.CdcAppManager;
import com.sun.jme.toolkit.device.connmanager.api.ConnectionManager;
import com.sun.jme.toolkit.device.memorymonitor.api.MemoryMonitorDataListener;
import com.sun.jme.toolkit.device.profiler.api.ProfileDataListener;
import com.sun.jme.toolkit.device.profiler.api.Profiler;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceState;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceStateManager;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The module device-vm: the VM stand-in launched as the device's VM, its services published
 * through the bridges.
 */
public class DeviceVmTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Collects "appId:reasonHex", "memory" and "profile" strings from the listeners below.
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * Polls at most 200 times 50 ms, about 10 seconds, and returns without failing; the assertions
     * that follow report any shortfall.
     */
    private void waitFor(int size) throws InterruptedException {
        for (int i = 0; i < 200 && events.size() < size; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void installsRunsAndRemovesASuiteAndReportsMemoryAndProfileData() throws Exception {
        File home = folder.newFolder("home");
        File suite = folder.newFolder("suite");
        // The jar holds only a manifest; its MIDlet-1 entry names hello.HelloMIDlet, the class the
        // stop and profile checks refer to.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("MIDlet-Name", "Hello");
        manifest.getMainAttributes().putValue("MIDlet-Vendor", "Me");
        manifest.getMainAttributes().putValue("MIDlet-1", "Hello, , hello.HelloMIDlet");
        new JarOutputStream(new FileOutputStream(new File(suite, "hello.jar")), manifest).close();
        FileWriter jad = new FileWriter(new File(suite, "hello.jad"));
        // The JAD names the jar by a relative URL in the same folder.
        jad.write("MIDlet-Name: Hello\nMIDlet-Vendor: Me\nMIDlet-Jar-URL: hello.jar\n");
        jad.close();
        Thread process = startProcess("device-vm", home);
        try {
            // Up to 600 polls of 50 ms, about 30 seconds, until the object server is captured and
            // Profiler is registered; the other services are then looked up directly.
            for (int i = 0; i < 600 && (Capture.objectServer == null
                    || Capture.objectServer.findLocalObject("Profiler") == null); i++) {
                Thread.sleep(50);
            }
            AppManager appManager = (AppManager) Capture.objectServer.findLocalObject("AppManager");
            appManager.addAppEventListener(new AppEventListener() {
                public void handleAppEvent(int appId, String timeStamp, int reason) {
                    // The reason is stored in hex, so the expected values 102, 201 and 100 below
                    // are hex strings.
                    events.add(appId + ":" + Integer.toHexString(reason));
                }

                public void handleAmsEvent(byte[] data, int event) {
                }
            });
            MemoryIndicator indicator = memoryIndicator();
            // The indicator also receives AMS events, being registered as an AppEventListener.
            appManager.addAppEventListener(indicator);
            MemoryMonitorAdapterMBean memoryMonitor =
                    (MemoryMonitorAdapterMBean) Capture.objectServer.findLocalObject("MemoryMonitor");
            memoryMonitor.addDataListener(new MemoryMonitorDataListener() {
                public void processMemoryMonitorData(byte[] data) {
                    // Only the first byte of each data block is kept, as a char; blocks starting
                    // with 'a' and 'f' are expected.
                    events.add("memory " + (char) data[0]);
                }

                public void currentIsolateChanged(int isolateId) {
                }
            });
            memoryMonitor.startMonitor();
            final Profiler profiler = (Profiler) Capture.objectServer.findLocalObject("Profiler");
            profiler.addProfileDataListener(new ProfileDataListener() {
                public void processProfileData(int type, String label, int stream) {
                    // Reads the next records of the reported stream and keeps the method of the
                    // first one.
                    events.add("profile " + profiler.getNextRecords(stream)[0].getMethod());
                }
            });

            try {
                // A JAD that doesn't exist must raise InstallException before the real suite is
                // installed.
                appManager.installMIDletSuite(new File(suite, "missing.jad").getPath(), false);
                fail();
            } catch (InstallException e) {
                // the device could not read it
            }
            int id = appManager.installMIDletSuite(new File(suite, "hello.jad").getPath(), false);
            assertArrayEquals(new String[] {"Hello"}, appManager.getInstalledAppList());
            appManager.runMIDletSuite("Me", "Hello", 0);
            appManager.stopMIDletSuite(id, "hello.HelloMIDlet");
            appManager.removeMIDletSuite(id);
            // Waits until at least 8 strings are collected; containsAll then checks the expected
            // ones in any order, extra entries allowed.
            waitFor(8);
            assertTrue(events.toString(), events.containsAll(Arrays.asList(id + ":1", id + ":102",
                    id + ":201", id + ":100", "memory a", "memory f", "profile hello.HelloMIDlet")));
            assertEquals(0, appManager.getInstalledAppList().length);

            // the status bar shows the VM's memory (event 20: total, then used) and no other event
            JProgressBar bar = (JProgressBar) indicator.getComponent(0);
            for (int i = 0; i < 100 && bar.getToolTipText() == null; i++) {
                Thread.sleep(50);
            }
            // Removing every other character drops separators such as commas before the split; the
            // tip is expected to have four words, the used amount at 0, the total at 2 and "bytes"
            // at 3, with used positive and at most the total.
            String[] bytes = bar.getToolTipText().replaceAll("[^0-9 a-z]", "").split(" ");
            assertTrue(bar.getToolTipText(), bytes[3].equals("bytes") && Integer.parseInt(bytes[0]) > 0
                    && Integer.parseInt(bytes[0]) <= Integer.parseInt(bytes[2]));
            // The bar's maximum is the same total, in bytes.
            assertEquals(Integer.parseInt(bytes[2]), bar.getMaximum());
            // The bar's own text is in MB while the tip and maximum are in bytes.
            assertTrue(bar.getString(), bar.getString().endsWith(" MB"));
            // After the indicator is removed from AppManager, the sleep and the empty
            // invokeAndWait let pending events and Swing updates finish before the text is
            // sampled.
            appManager.removeAppEventListener(indicator);
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(() -> { });
            String shown = bar.getString();
            // Called directly, not through AppManager; the empty invokeAndWait after it flushes
            // any update the call posted to the Swing thread.
            indicator.handleAmsEvent(new byte[] {0, 0, 0, 9, 0, 0, 0, 1}, 21);
            SwingUtilities.invokeAndWait(() -> { });
            assertEquals(shown, bar.getString());
        } finally {
            // The latch is the shutdown-latch object handed to Capture; it is counted down
            // whatever the test's outcome, then the thread gets up to 30 seconds to end.
            Capture.shutdownLatch.countDown();
            process.join(30000);
        }
    }

    @Test
    public void theCdcDeviceRunsAClassOnTheAgentAndEndsWithIt() throws Exception {
        File home = folder.newFolder("home");
        File ran = new File(home, "ran");
        Thread process = startProcess("cdc-vm", home);
        for (int i = 0; i < 600 && (Capture.objectServer == null
                || Capture.objectServer.findLocalObject("ConnectionManager") == null); i++) {
            Thread.sleep(50);
        }
        ((ConnectionManager) Capture.objectServer.findLocalObject("ConnectionManager")).initializeConnection();
        CdcAppManager cdc = (CdcAppManager) Capture.objectServer.findLocalObject("CdcAppManager");
        // WriteFile runs with the test classes on its class path and creates the file ran; the
        // process is expected to end once it has.
        cdc.startCdcApplication(WriteFile.class.getName(), new String[] {ran.getPath()},
                new String[] {"-classpath", new File("target/test-classes").getAbsolutePath()});
        // join returns after 30 seconds even if the thread is still running, which the isAlive
        // check below catches.
        process.join(30000);
        assertTrue(ran.exists());
        assertTrue(!process.isAlive());
    }

    /**
     * The memory indicator of the status bar, on a device that is not connected yet.
     */
    private static MemoryIndicator memoryIndicator() throws Exception {
        // Answers DeviceState.AVAILABLE for every call; it is the only object the connection proxy
        // below hands out.
        final DeviceStateManager states = (DeviceStateManager) Proxy.newProxyInstance(
                DeviceVmTest.class.getClassLoader(), new Class[] {DeviceStateManager.class},
                (proxy, method, args) -> DeviceState.AVAILABLE);
        MemoryIndicator indicator = new MemoryIndicator();
        indicator.setDeviceIdHolder(new AtomicInteger(1));
        // findObject returns the state proxy and every other method returns null.
        indicator.setDeviceManagerConnection((ObjectServerConnection) Proxy.newProxyInstance(
                DeviceVmTest.class.getClassLoader(), new Class[] {ObjectServerConnection.class},
                (proxy, method, args) -> method.getName().equals("findObject") ? states : null));
        indicator.start();
        return indicator;
    }

    /** The CDC application: writes the file named. */
    public static class WriteFile {
        public static void main(String[] args) throws Exception {
            // Creating and closing the file is the only effect, and it is what the test looks for.
            new FileOutputStream(args[0]).close();
        }
    }

    /**
     * Runs the module as a device process (with the test module "capture") in a thread; the
     * system properties are restored when it ends.
     */
    private Thread startProcess(String module, File home) throws Exception {
        // Reset so the polling loop doesn't see the server left by an earlier process.
        Capture.objectServer = null;
        File capture = new File(folder.newFolder("modules"), "capture");
        capture.mkdirs();
        FileWriter bean = new FileWriter(new File(capture, "capture"));
        // The capture object receives the process's objectServer and shutdown-latch objects by
        // name.
        bean.write(".class=" + Capture.class.getName() + "\nobjectServer=objectServer\nshutdownLatch=shutdown-latch\n");
        bean.close();

        // Name and value pairs: modules lists the module and capture, object-server is the init
        // module and objectServer the root object, user.home is the test's home and toolkit.home
        // the current directory.
        String[] properties = {"modules", module + ",capture", "init.module", "object-server",
            "root.object", "objectServer", "device.name", "Phone", "user.home", home.getPath(),
            "toolkit.home", new File("").getAbsolutePath()};
        // One saved value per pair, at index i / 2, null when the property was unset.
        String[] saved = new String[properties.length / 2];
        for (int i = 0; i < properties.length; i += 2) {
            saved[i / 2] = System.getProperty(properties[i]);
            System.setProperty(properties[i], properties[i + 1]);
        }
        final Container container = new Container();
        // The real modules folder under the current directory, plus the temporary folder that
        // holds capture.
        container.setModulesDir(new File("modules"));
        container.setModulesDirs(new File[] {capture.getParentFile()});
        container.initClassLoader(getClass().getClassLoader());
        final String[] restore = properties;
        final String[] values = saved;
        Thread process = new Thread() {
            public void run() {
                try {
                    container.run(new String[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Restored in finally once the container run returns, clearing properties that
                    // were unset before, so later tests see the original values.
                    for (int i = 0; i < restore.length; i += 2) {
                        if (values[i / 2] == null) {
                            System.clearProperty(restore[i]);
                        } else {
                            System.setProperty(restore[i], values[i / 2]);
                        }
                    }
                }
            }
        };
        process.start();
        return process;
    }
}
