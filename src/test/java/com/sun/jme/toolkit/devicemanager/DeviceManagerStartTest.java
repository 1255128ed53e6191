/*
 * Helpers that build and watch the java command of the toolkit's container, which the other
 * device-manager tests share, plus two tests of the device-manager process itself.
 * containerCommand lays out the JVM options with the container class last, and command adds the
 * device-manager options just before that class. waitForLog polls a redirected output file for
 * marker text. The tests check that the process stops its objects when terminated, when its
 * launching shell has ended, and on a key press in the console form.
 */
package com.sun.jme.toolkit.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.jme.toolkit.bootstrap.Container;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the device manager of modules/device-manager as its own process, as bin/device-manager
 * does.
 */
public class DeviceManagerStartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A free port for the device manager's RMI registry.
     */
    static int freePort() throws Exception {
        // Binding to port 0 lets the system pick an unused port; getLocalPort still returns it
        // after close, and the port is free again for the process that uses it.
        java.net.ServerSocket socket = new java.net.ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /**
     * The java command of bin/run-container: the options, then the container's class.
     */
    static List<String> containerCommand(String... options) throws Exception {
        // The trailing * is a class-path wildcard that java expands to every jar in target/lib.
        String classpath = new File("target/classes").getAbsolutePath() + File.pathSeparator
                + new File("target/lib").getAbsolutePath() + File.separator + "*";
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classpath,
                "-Djava.library.path=" + new File("target/native").getAbsolutePath(),
                "-Dlog4j.configuration=" + new File("conf/log4j.properties").toURI(),
                "-Dmodules.dir=" + new File("modules").getAbsolutePath(),
                "-Dtoolkit.home=" + new File("").getAbsolutePath(),
                "-Dhttp-server.port=0", "-Dwma-server.port=" + freePort(), "-Dupdate-center.url="));
        command.addAll(Arrays.asList(options));
        // The class name must come last: anything after it is an argument of the container, not a
        // JVM option, so the other helpers insert before it or append after it.
        command.add(Container.class.getName());
        return command;
    }

    static List<String> command(String... options) throws Exception {
        List<String> command = containerCommand("-Dprocess=device-manager",
                "-Dinit.module=object-server", "-Droot.object=objectServer");
        // size() - 1 is the container class's position, so the extra options go just before it and
        // stay JVM options.
        command.addAll(command.size() - 1, Arrays.asList(options));
        return command;
    }

    static String waitForLog(File log, String text) throws Exception {
        return waitForLog(log, text, 1);
    }

    /**
     * Waits until the log holds the text that many times (for example once for each batch).
     */
    static String waitForLog(File log, String text, int count) throws Exception {
        for (int i = 0; i < 300; i++) {
            String content = new String(Files.readAllBytes(log.toPath()));
            // Pattern.quote makes the text literal. A split with limit -1 keeps trailing empty
            // pieces, so n occurrences give n + 1 pieces: with count 2 and the text in the log
            // twice, split yields 3 pieces and the wait ends.
            if (content.split(java.util.regex.Pattern.quote(text), -1).length > count) {
                return content;
            }
            // 300 tries 100 ms apart give about 30 seconds before the AssertionError.
            Thread.sleep(100);
        }
        throw new AssertionError("No \"" + text + "\" in " + log);
    }

    private String[] settings() throws Exception {
        // Each process gets a fresh user.home and its own registry port.
        return new String[] {"-Duser.home=" + folder.newFolder(), "-Ddevice-manager.port=" + freePort()};
    }

    @Test
    public void stopsItsBeansOnTerminationAndWhenItsParentEnds() throws Exception {
        File log = folder.newFile("term.log");
        Process process = new ProcessBuilder(command(settings())).redirectErrorStream(true)
                .redirectOutput(log).start();
        // Waits for the second "Objects started" line before ending the process.
        waitForLog(log, "Objects started", 2);
        // destroy asks the process to end; its log must then show its objects stopped.
        process.destroy();
        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        waitForLog(log, "Objects stopped");

        File childLog = folder.newFile("parent.log");
        StringBuilder script = new StringBuilder();
        for (String part : command(settings())) {
            script.append('\'').append(part).append("' ");
        }
        // The shell quotes each part, starts the device manager in the background with its output
        // in childLog, prints its pid with echo $!, and exits after three seconds, leaving the
        // child without its parent.
        script.append("> '").append(childLog).append("' 2>&1 & echo $!; sleep 3");
        Process parent = new ProcessBuilder("sh", "-c", script.toString()).start();
        long pid = Long.parseLong(new BufferedReader(new InputStreamReader(parent.getInputStream()))
                .readLine().trim());
        assertEquals(0, parent.waitFor());
        ProcessHandle child = ProcessHandle.of(pid).get();
        // The child must end by itself within 20 seconds of the shell's exit, and its log must
        // show the stop.
        child.onExit().get(20, TimeUnit.SECONDS);
        waitForLog(childLog, "Objects stopped");
    }

    @Test
    public void consoleFormStopsAfterAKeyPress() throws Exception {
        File log = folder.newFile("console.log");
        List<String> command = command(settings());
        // Inserted before the container class so it is a JVM define; it names Main1 as main.class.
        command.add(command.size() - 1, "-Dmain.class=" + Main1.class.getName());
        Process process = new ProcessBuilder(command)
                .redirectError(log).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        assertEquals("Press any key to stop device manager", out.readLine());
        // The newline is flushed so the waiting process reads it at once.
        process.getOutputStream().write('\n');
        process.getOutputStream().flush();
        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        // Stopping through the console gives exit code 0, and the error log shows the objects
        // stopped.
        assertEquals(0, process.exitValue());
        waitForLog(log, "Objects stopped");
    }
}
