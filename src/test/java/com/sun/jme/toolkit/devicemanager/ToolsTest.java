/*
 * Runs the toolkit's command-line modules in their own JVM, built through the shared container
 * command with the module given as the process property, and checks their exit codes and printed
 * output. run starts one module, waits up to 30 seconds for it, and returns the exit code and the
 * merged output. The keystore check gives the tool an empty PKCS12 store, and the profiler check
 * points it at a local socket that answers the JDWP handshake. Each bad profiler command line is
 * expected to end with code 1 and print its message followed by the usage line.
 */
package com.sun.jme.toolkit.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The keystore tool and the memory profiler loader, run through the container as bin/ does.
 */
public class ToolsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs the module with the arguments; returns the exit code and the output.
     */
    private Object[] run(String module, String... args) throws Exception {
        // The list from containerCommand is extended with the module's own arguments, so it has to
        // be mutable.
        List<String> command = DeviceManagerStartTest.containerCommand("-Dprocess=" + module);
        command.addAll(Arrays.asList(args));
        File out = folder.newFile();
        // Stderr is merged into the same file, so messages are found whichever stream the module
        // writes them to.
        Process process = new ProcessBuilder(command).redirectOutput(out).redirectErrorStream(true).start();
        // exitValue throws while the process is still running, so the process is required to end
        // within 30 seconds first.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        // Index 0 is the exit code as an Integer and index 1 the output read with the platform
        // charset; callers cast them back.
        return new Object[] {process.exitValue(), new String(java.nio.file.Files.readAllBytes(out.toPath()))};
    }

    @Test
    public void theKeystoreToolListsTheKeystoreItIsGiven() throws Exception {
        File file = new File(folder.getRoot(), "me.ks");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store, and it is saved with the password "pw" passed
        // as -storepass, so the tool should report 0 entries.
        keyStore.load(null, null);
        keyStore.store(new java.io.FileOutputStream(file), "pw".toCharArray());
        Object[] result = run("mekeytool", "-list", "-MEkeystore", file.getPath(), "-storepass", "pw");
        assertEquals(0, result[0]);
        assertTrue((String) result[1], ((String) result[1]).contains("Keystore " + file + ": 0 entries"));
    }

    @Test
    public void theProfilerReachesTheRuntimePortAndBadArgumentsEndWithUsage() throws Exception {
        // Port 0 lets the system pick a free port, which is then handed to the profiler with
        // -port.
        final ServerSocket runtime = new ServerSocket(0);
        new Thread() {
            public void run() {
                try {
                    Socket socket = runtime.accept();
                    // The JDWP handshake is the 14 ASCII bytes "JDWP-Handshake"; read may return
                    // fewer bytes than asked, so the loop keeps reading until all 14 have arrived
                    // and then echoes them back, as a JDWP runtime does.
                    byte[] handshake = new byte[14];
                    InputStream in = socket.getInputStream();
                    for (int read = 0; read < 14; read += in.read(handshake, read, 14 - read)) {
                    }
                    socket.getOutputStream().write(handshake);
                    // Keeps the connection open for 2 seconds so the profiler can report what it
                    // found before the socket closes.
                    Thread.sleep(2000);
                    socket.close();
                } catch (Exception e) {
                    // the test fails on the output
                }
            }
        }.start();
        Object[] result = run("memory-profiler", "-port", String.valueOf(runtime.getLocalPort()));
        runtime.close();
        assertEquals(0, result[0]);
        assertTrue((String) result[1], ((String) result[1]).contains(", a JDWP runtime"));
        assertTrue(((String) result[1]).contains("Memory profiler is running"));

        // bad[i] pairs with messages[i]: no arguments, a port that is not a number, -port without
        // a value, and an unknown option.
        String[][] bad = {{}, {"-port", "x"}, {"-port"}, {"-what"}};
        String[] messages = {"Missing -port argument.", "Port number cannot be parsed: 'x'.",
            "Port argument is missing.", "Unknown argument '-what'."};
        for (int i = 0; i < bad.length; i++) {
            result = run("memory-profiler", bad[i]);
            assertEquals(1, result[0]);
            assertTrue((String) result[1], ((String) result[1]).contains(messages[i] + "\nmemory-profiler [-host <host>] -port <port>"));
        }
    }
}
