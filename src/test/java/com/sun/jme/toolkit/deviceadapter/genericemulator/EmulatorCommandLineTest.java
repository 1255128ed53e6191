/*
 * Checks three parts of the generic emulator adapter. GenericEmulatorRunner fills a command-line
 * template and starts it. GenericEmulatorDeviceAdapter filters connect arguments one position at a
 * time. PortPool reserves and frees port numbers.
 */
package com.sun.jme.toolkit.deviceadapter.genericemulator;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

/**
 * How the emulator adapter builds the command line of a device process, and the ports it gives it.
 */
public class EmulatorCommandLineTest {
    @Test
    public void placeholdersAreReplacedAndTheManagersOptionsGoBeforeTheFirstDefine() throws Exception {
        GenericEmulatorRunner runner = new GenericEmulatorRunner(null);
        // The template runs echo, so the process output is the finished command line.
        runner.setCommandLine("echo %DEVICE% %DEVICE_NAME% -Did=%DEVICE_ID% %CONNECT_ARGS% %HOME_FS% %MODE%"
                + " %STDOUT_PORT_NUMBER% %JDWP_PORT_NUMBER%");
        // The expected output shows the file property HOME filling %HOME_FS%, and the spaces
        // around "=" in the string property being dropped for %MODE%.
        runner.setCommandLineFileProperties("HOME=/tmp/home");
        runner.setCommandLineStringProperties("MODE = fast");
        runner.setDeviceSkin("Skin");
        runner.setDeviceName("My Phone");
        runner.setDeviceId(7);
        runner.setDeviceManagerRegistryID(42);
        runner.setConnectArgs(new String[] {"-Demulator.headless=true", "-Dx=1", "-classpath", "a b.jar"});
        runner.setStdoutPortNumber(51300);
        runner.setJdwpPortNumber(51302);
        runner.setWorkdir(new File("."));

        Process process = runner.startProcess();
        // The "\A" delimiter makes the whole stream one token, so next() returns all of echo's
        // output.
        String output = new Scanner(process.getInputStream()).useDelimiter("\\A").next().trim();
        // Here -Demulator.headless=true from the connect arguments, then the registry id and the
        // proxy define, come ahead of -Did=7, the template's first define; the other connect
        // arguments stay where %CONNECT_ARGS% was.
        assertEquals("Skin My Phone -Demulator.headless=true -Ddevice-manager.registry.id=42"
                + " -Djava.net.useSystemProxies=true -Did=7 -Dx=1 -classpath a b.jar /tmp/home fast 51300 51302", output);
    }

    @Test
    public void connectArgumentsKeepDefinesVmOptionsAndTheClassPath() {
        GenericEmulatorDeviceAdapter adapter = new GenericEmulatorDeviceAdapter();
        String[] args = {"-Da=1", "-XvmOpts=-Xmx8m \"-Dq=a b\"", "-cp", "lib.jar", "-Xdevice:Phone", "-classpath"};
        List<String> accepted = new ArrayList<String>();
        for (int index = 0; index < args.length; index++) {
            int advance = adapter.acceptConnectArgs(accepted, args, index);
            // The loop's own increment adds one, so only advance - 1 is added: "-cp" at 2 returns
            // 2, index becomes 3, then 4.
            index += advance > 0 ? advance - 1 : 0;
        }
        // -XvmOpts is split with its quotes removed, -cp becomes -classpath, -Xdevice is dropped,
        // and the trailing -classpath with no value is not kept.
        assertEquals("[-Da=1, -Xmx8m, -Dq=a b, -classpath, lib.jar]", accepted.toString());
    }

    @Test
    public void thePortPoolHandsOutEachPortOnceUntilItIsFreed() {
        // Both bounds belong to the pool, so it holds exactly two ports.
        PortPool pool = new PortPool(51390, 51391);
        int first = pool.reservePortNumber();
        int second = pool.reservePortNumber();
        assertEquals(-1, pool.reservePortNumber());
        pool.freePortNumber(first);
        // Freeing -1 leaves the pool unchanged, so the next reservation returns the freed first
        // port.
        pool.freePortNumber(-1);
        assertEquals(first, pool.reservePortNumber());
        assertEquals(51391, Math.max(first, second));
    }
}
