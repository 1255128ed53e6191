/*
 * Runs the emulator command as separate processes against one device manager started once for the
 * class, and checks their output and exit codes. The commands cover version and help, device
 * queries, suite management with -Xjam, running a descriptor, main and Xlet programs on the CDC
 * device, and debugger forwarding. run collects the exit code and output of a command that ends by
 * itself. Commands that keep a suite running are stopped through the device's AppManager by
 * stopWhenRunning. The nested application classes are loaded from target/test-classes, and the
 * tests share the static port, home folder and suite.
 */
package com.sun.jme.toolkit.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceManager;
import com.sun.jme.toolkit.device.appmanager.api.AppManager;
import com.sun.jme.toolkit.remoting.client.rmiimpl.ObjectServerConnectionImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.microedition.xlet.Xlet;
import javax.microedition.xlet.XletContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The emulator command (modules/emulator, as bin/emulator starts it) against a device manager of
 * its own, with the emulated devices DefaultPhone and CdcDevice.
 */
public class EmulatorCommandTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * The device manager's registry port, set once in startDeviceManager and passed to every
     * emulator command.
     */
    private static int port;
    private static File home;
    private static File suite;
    private static Process deviceManager;
    /**
     * The stderr file of the most recently started command; each start replaces it.
     */
    private static File errors;

    /** An application of the CDC device: writes its arguments to the file of the first. */
    public static class CdcApplication {
        public static void main(String[] args) throws Exception {
            // Arrays.toString gives the "[a, b]" form that the test compares with the file.
            Files.write(new File(args[0]).toPath(), Arrays.toString(args).getBytes());
        }
    }

    /** An Xlet of the CDC device: writes its arguments to the file of the first and ends. */
    public static class HelloXlet implements Xlet {
        private XletContext context;

        public void initXlet(XletContext xletContext) {
            context = xletContext;
        }

        public void startXlet() {
            // The arguments come from the ARGS property of the context saved in initXlet.
            String[] args = (String[]) context.getXletProperty(XletContext.ARGS);
            try {
                Files.write(new File(args[0]).toPath(), Arrays.toString(args).getBytes());
            } catch (Exception e) {
                // startXlet declares no checked exception, so a write failure is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
            // Tells the Xlet's manager that the Xlet has ended, after its file is written.
            context.notifyDestroyed();
        }

        public void pauseXlet() {
        }

        public void destroyXlet(boolean unconditional) {
        }
    }

    @BeforeClass
    public static void startDeviceManager() throws Exception {
        port = DeviceManagerStartTest.freePort();
        home = folder.newFolder("home");
        File log = folder.newFile("dm.log");
        deviceManager = new ProcessBuilder(DeviceManagerStartTest.command("-Duser.home=" + home,
                "-Ddevice-manager.port=" + port)).redirectErrorStream(true).redirectOutput(log).start();
        // Waits for the second "Objects started" line, as the other device-manager tests do.
        DeviceManagerStartTest.waitForLog(log, "Objects started", 2);

        suite = folder.newFolder("suite");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The jar holds nothing but this manifest.
        manifest.getMainAttributes().putValue("MIDlet-1", "Hello, , hello.HelloMIDlet");
        new JarOutputStream(new FileOutputStream(new File(suite, "hello.jar")), manifest).close();
        FileWriter jad = new FileWriter(new File(suite, "hello.jad"));
        // MIDlet-Jar-URL is relative, naming the jar in the same folder as the descriptor.
        jad.write("MIDlet-Name: Hello\nMIDlet-Vendor: Me\nMIDlet-Version: 1.0\nMIDlet-Jar-URL: hello.jar\n");
        jad.close();
    }

    @AfterClass
    public static void stopDeviceManager() throws Exception {
        ObjectServerConnectionImpl connection = connection("device-manager");
        // closeDeviceManager ends the shared process, which is then given 30 seconds to exit.
        connection.findObject(DeviceManager.class, "DeviceManager").closeDeviceManager();
        connection.close();
        deviceManager.waitFor(30, TimeUnit.SECONDS);
    }

    /**
     * Each call makes a new connection to the object server of the given name; the caller closes
     * it.
     */
    private static ObjectServerConnectionImpl connection(String name) {
        ObjectServerConnectionImpl connection = new ObjectServerConnectionImpl();
        connection.setRmiRegistryHost("127.0.0.1");
        connection.setRmiRegistryPort(port);
        connection.setName(name);
        return connection;
    }

    private static Process start(String... args) throws Exception {
        List<String> command = DeviceManagerStartTest.containerCommand("-Dprocess=emulator",
                "-Duser.home=" + home, "-Ddevice-manager.port=" + port);
        // The arguments come after the container class, so the container receives them as the
        // emulator command's own arguments.
        command.addAll(Arrays.asList(args));
        // stderr goes to a new file, while stdout stays a pipe for the caller.
        errors = folder.newFile();
        return new ProcessBuilder(command).redirectError(errors).start();
    }

    /**
     * Runs the command to its end: its exit code, then what it printed.
     */
    private static String run(String... args) throws Exception {
        Process emulator = start(args);
        // Output is read to its end before waiting, so the process cannot block on a full pipe
        // while the test waits for it.
        String output = read(emulator.getInputStream());
        assertTrue(emulator.waitFor(120, TimeUnit.SECONDS));
        // A command that exits with 0 and prints Me-Hello gives "0\nMe-Hello\n".
        return emulator.exitValue() + "\n" + output;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        // Decodes with the platform's default charset.
        return bytes.toString();
    }

    private static String waitForFile(File file) throws Exception {
        // Up to 30 seconds for the program to write its file; if it never appears, the read below
        // throws.
        for (int i = 0; i < 300 && !file.isFile(); i++) {
            Thread.sleep(100);
        }
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void versionHelpAndAnUnknownOption() throws Exception {
        assertTrue(run("-version").startsWith("0\nJava ME device toolkit emulator 1.0\nProfile: "));
        String help = run("-help");
        assertTrue(help, help.startsWith("0\nSyntax:") && help.contains("-Xjam[:install=<JAD file url>"));
        // An unknown option exits with 1 and prints the syntax.
        assertTrue(run("-Xunknown").startsWith("1\nSyntax:"));
    }

    @Test
    public void queryListsTheDevicesOrTheOneNamed() throws Exception {
        String all = run("-Xquery");
        // With no device named, the query lists every device, each property key prefixed by the
        // device name.
        assertTrue(all, all.startsWith("0\n# List of supported devices\ndevice.list: "));
        assertTrue(all, all.contains("DefaultPhone.version.profile: MIDP-2.0")
                && all.contains("CdcDevice.version.configuration: CDC-1.1"));
        String one = run("-Xquery", "-Xdevice:CdcDevice");
        // Naming a device limits the query to that device's properties.
        assertTrue(one, one.contains("CdcDevice.uei.arguments: Xmain,Xxlet") && !one.contains("DefaultPhone."));
        // An unknown device name exits with 1.
        assertTrue(run("-Xquery", "-Xdevice:NoSuchPhone").startsWith("1\n"));
    }

    @Test
    public void jamInstallsListsRunsAndRemovesASuite() throws Exception {
        String jad = new File(suite, "hello.jad").getPath();
        String installed = run("-Xdevice:DefaultPhone", "-Xjam:force", "-Xjam:install=" + jad);
        assertTrue(installed, installed.startsWith("0\n") && installed.contains("The suite was successfully installed, ID: "));
        // Everything after "ID: " in the install output, trimmed, is the suite's number that the
        // later commands use.
        String number = installed.substring(installed.indexOf("ID: ") + 4).trim();
        String list = run("-Xdevice:DefaultPhone", "-Xjam:list");
        // The list shows each suite under its number in brackets, with its name, vendor and the
        // descriptor it came from.
        assertTrue(list, list.contains("[" + number + "]\n  Name: Hello\n  Vendor: Me\n")
                && list.contains("Installed From: " + jad));

        // A run does not end until its suite stops, so the command is started rather than run, and
        // it is stopped from outside.
        Process running = start("-Xdevice:DefaultPhone", "-Xjam:run=" + number);
        stopWhenRunning(running);
        assertEquals(0, running.exitValue());
        // the storage names that the command prints are those its run and remove take
        assertEquals("0\nMe-Hello\n", run("-Xdevice:DefaultPhone", "-Xjam:storageNames"));
        running = start("-Xdevice:DefaultPhone", "-Xjam:run=Me-Hello");
        stopWhenRunning(running);
        assertEquals(0, running.exitValue());

        // Removal by storage name prints nothing and exits with 0, and the list is then empty.
        assertEquals("0\n", run("-Xdevice:DefaultPhone", "-Xjam:remove=Me-Hello"));
        assertEquals("0\n", run("-Xdevice:DefaultPhone", "-Xjam:list"));
        // install without a value is refused with a message.
        assertTrue(run("-Xdevice:DefaultPhone", "-Xjam:install").contains("You must supply a parameter"));
    }

    @Test
    public void descriptorRunsTheSuiteUntilItEndsAndAMissingOneFails() throws Exception {
        Process running = start("-Xdevice:DefaultPhone", "-Xdescriptor:" + new File(suite, "hello.jad"));
        stopWhenRunning(running);
        // Once stopped from outside, the descriptor run exits with 0; the stderr text is the
        // message if it does not.
        assertEquals(new String(Files.readAllBytes(errors.toPath())), 0, running.exitValue());
        // A descriptor that does not exist makes the command exit with 1.
        assertTrue(run("-Xdevice:DefaultPhone", "-Xdescriptor:" + new File(suite, "none.jad")).startsWith("1\n"));
    }

    /**
     * Stops the suite that the command runs on the phone, once it runs, and waits for the command.
     */
    private static void stopWhenRunning(Process command) throws Exception {
        int deviceId = -1;
        // Polls the device manager for up to a minute until DefaultPhone has an id other than -1,
        // with a new connection each time.
        for (int i = 0; i < 600 && deviceId == -1; i++) {
            Thread.sleep(100);
            ObjectServerConnectionImpl connection = connection("device-manager");
            deviceId = connection.findObject(DeviceManager.class, "DeviceManager").lookupDeviceId("DefaultPhone");
            connection.close();
        }
        // The objects of a device are served under the name device-<id>.
        ObjectServerConnectionImpl device = connection("device-" + deviceId);
        AppManager appManager = null;
        int app = -1;
        // Up to a minute, 100 ms apart, until some suite reports state 2.
        for (int i = 0; i < 600 && app == -1; i++) {
            Thread.sleep(100);
            try {
                appManager = device.findObject(AppManager.class, "AppManager");
                for (int id : appManager.getStorageIds()) {
                    // Keeps the last storage id whose state reads 2; other ids leave app
                    // unchanged.
                    app = appManager.getAppState(id) == 2 ? id : app;
                }
            } catch (Exception e) {
                // the device's objects are not served yet
            }
        }
        // as a user would, once the command has seen the suite start
        Thread.sleep(2000);
        // Stops that suite; the command that started it must then end within 60 seconds.
        appManager.stopMIDletSuite(app, "");
        device.close();
        assertTrue(command.waitFor(60, TimeUnit.SECONDS));
    }

    @Test
    public void mainAndXletRunOnTheCdcDevice() throws Exception {
        String classes = new File("target/test-classes").getAbsolutePath();
        File ran = new File(folder.getRoot(), "main.txt");
        // -Xmain runs the class from the given class path on the CDC device; the words after it
        // are its arguments, and the command exits with 0.
        assertEquals("0\n", run("-Xdevice:CdcDevice", "-classpath", classes,
                "-Xmain:" + CdcApplication.class.getName(), ran.getPath(), "x"));
        // The file holds the path and x, the two arguments, in order.
        assertEquals("[" + ran + ", x]", waitForFile(ran));

        File xlet = new File(folder.getRoot(), "xlet.txt");
        // -Xxlet takes comma-separated key=value pairs, and each arg= adds one Xlet argument in
        // order.
        assertEquals("0\n", run("-Xdevice:CdcDevice", "-Xxlet:classpath=" + classes + ",class="
                + HelloXlet.class.getName() + ",arg=" + xlet + ",arg=y"));
        assertEquals("[" + xlet + ", y]", waitForFile(xlet));
        // Without classpath the Xlet option is refused with this message.
        assertTrue(run("-Xdevice:CdcDevice", "-Xxlet:class=X").contains("\"classpath\" argument is missing."));
    }

    @Test
    public void debugForwardsTheDebuggerToTheDevicesVm() throws Exception {
        // A free port for the debugger; the command must forward it to the device's VM.
        int jdwp = DeviceManagerStartTest.freePort();
        Process debugged = start("-Xdevice:CdcDevice", "-classpath", new File("target/test-classes").getAbsolutePath(),
                "-Xdebug", "-Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=" + jdwp,
                "-Xmain:" + SleepingApplication.class.getName());
        Socket debugger = null;
        // The debug port may take a while to open, so connection attempts go on for up to a
        // minute.
        for (int i = 0; i < 600 && debugger == null; i++) {
            Thread.sleep(100);
            try {
                debugger = new Socket("127.0.0.1", jdwp);
            } catch (java.io.IOException e) {
                // not yet forwarded
            }
        }
        // JDWP opens with each side sending the 14 ASCII bytes "JDWP-Handshake"; getting them back
        // shows a JDWP agent answers at the far end.
        debugger.getOutputStream().write("JDWP-Handshake".getBytes());
        byte[] reply = new byte[14];
        new java.io.DataInputStream(debugger.getInputStream()).readFully(reply);
        assertEquals("JDWP-Handshake", new String(reply));
        debugger.close();
        // With suspend=n the application runs without waiting for the debugger and ends after its
        // sleep, and the command ends with it.
        assertTrue(debugged.waitFor(60, TimeUnit.SECONDS));
        // On DefaultPhone, -Xdebug given with -Xdescriptor is refused with the syntax and exit
        // code 1.
        assertTrue(run("-Xdevice:DefaultPhone", "-Xdebug", "-Xdescriptor:a.jad").startsWith("1\nSyntax:"));
    }

    /** An application that runs for a while. */
    public static class SleepingApplication {
        public static void main(String[] args) throws Exception {
            // Three seconds keep the VM alive while the debugger connects.
            Thread.sleep(3000);
        }
    }
}
