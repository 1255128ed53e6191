/*
 * Loads the platform's native sublime library from the bin directory under emulator.home and
 * exposes static entry points that dispatch requests and profile method calls. runClient builds
 * the client's command line and environment, then starts a thread that runs the native process()
 * loop. It blocks on initLock until releaseInitLock() notifies it, and then passes the native
 * process id to the child as SUBLIME_PROC_ID. The constructor copies the inherited profiler into a
 * static field, so the static profiling hooks work only after a Sublime has been constructed.
 * disconnect prints the profiler report to standard output once for each connection.
 */
package com.sun.kvem;

import com.sun.kvem.lime.Profiler;
import com.sun.kvem.sublime.SublimeExecutorPool;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Sublime extends Lime {

    private boolean connected = false;
    private static Object initLock = new Object();

    private static Profiler globalProfiler;
    private static String tempFilesDirectory;

    public Sublime() {
        String home = System.getProperty("emulator.home");
        // emulator.home must be set, or this throws a NullPointerException; forward slashes are
        // turned into the platform separator so the path also resolves on Windows.
        home = home.replace('/', File.separatorChar);
        String file = new File(home, "bin").toString() + File.separatorChar;
        System.load(file + (isWindows() ? "sublime.dll" : "sublime.so"));
        globalProfiler = profiler;
    }

    public static boolean isWindows() {
        String osname = System.getProperties().getProperty("os.name");
        // A name shorter than seven characters cannot begin with "windows", and the check also
        // keeps substring from throwing; "Linux" gives false, while "Windows 10" gives "Windows",
        // which matches without regard to case.
        if (osname.length() < 7) {
            return false;
        }
        return osname.substring(0, 7).equalsIgnoreCase("windows");
    }

    public static void processRequest(byte[] request) {
        try {
            SublimeExecutorPool.processRequest(request);
        } catch (InterruptedException ex) {
            // On interruption the request is not processed, and the error is only logged to
            // stderr.
            System.err.println("LIME call interrupted: " + ex);
        }
    }

    public static native void returnResult(byte[] reply);

    public static native void process();

    public static native int getSublimeProcessId();

    public static native void setTempFilesDirectory(String dir);

    public static void profileMethodCallStart(Method m, Object[] args) {
        // Uses the static profiler set by the constructor; before any Sublime exists, this field
        // is null.
        globalProfiler.profileMethodCallStart(m, args);
    }

    public static void profileMethodCallEnd(Method m, Object[] args) {
        globalProfiler.profileMethodCallEnd(m, args);
    }

    public Process runClient(String command, String[] arguments, String[] env, File installDirectory) throws IOException {
        List<String> list = new ArrayList<String>();
        list.add(command);
        list.addAll(Arrays.asList(arguments));

        ProcessBuilder processBuilder = new ProcessBuilder(list).directory(installDirectory);
        Map<String, String> environment = processBuilder.environment();
        // Tracing follows the inherited debug flag.
        environment.put("LIME_TRACE", debug ? "1" : "0");
        environment.put("LIME_SYNCH", "1");

        if (!isWindows()) {
            // createTempFile reserves a unique name, which is deleted and then re-created as a
            // directory; the path goes to the native side and to the child through LIME_TMP_DIR.
            File tmp = File.createTempFile("tmpFiles", "");
            tempFilesDirectory = tmp.getAbsolutePath();
            tmp.delete();

            tmp = new File(tempFilesDirectory);
            if (!tmp.mkdir()) {
                throw new IOException("Cannot create temporary directory " + tempFilesDirectory);
            }
            tempFilesDirectory = tmp.getAbsolutePath();
            setTempFilesDirectory(tempFilesDirectory);

            environment.put("LIME_TMP_DIR", tmp.getAbsolutePath());
        }

        // Each entry is split at its first '=', so "A=b=c" sets A to "b=c"; entries without '='
        // are skipped, and later entries replace earlier ones, including the LIME_* values.
        if (env != null) {
            for (String s : env) {
                int p = s.indexOf("=");
                if (p != -1) {
                    environment.put(s.substring(0, p), s.substring(p + 1));
                }
            }
        }
        if (debug) {
            System.out.println("LIME: argv = " + list);
            System.out.println("LIME: env = " + environment);
            System.out.flush();
        }
        // The flag is set before the child starts, so disconnect still writes a report if the
        // start fails later.
        connected = true;
        // start the native loop and wait until it signals through releaseInitLock()
        synchronized (initLock) {
            new Thread(new Runnable() {

                public void run() {
                    Sublime.process();
                }
            }).start();
            try {
                initLock.wait();
            } catch (InterruptedException ex) {
                // Restores the thread's interrupt flag and reports the interruption as an
                // IOException, which this method declares.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for LIME native loop");
            }
        }
        // The native loop has signalled by this point, so its process id can be handed to the
        // child.
        processBuilder.environment().put("SUBLIME_PROC_ID", new Integer(getSublimeProcessId()).toString());
        return processBuilder.start();
    }

    /**
     * The connected flag makes the report print only once until runClient runs again.
     */
    public synchronized void disconnect() {
        if (connected) {
            if (debug) {
                System.out.println("LIME: disconnect");
            }
            OutputStreamWriter osw = new OutputStreamWriter(System.out);
            PrintWriter writer = new PrintWriter(osw);
            profiler.writeReport(writer);
            writer.flush();
            connected = false;
        }
    }

    public Object getLock() {
        return lock;
    }

    /**
     * Deliberately empty; Sublime counts no events.
     */
    public void incrementEventCount() {
    }

    /**
     * notify wakes the single runClient caller that waits on initLock.
     */
    public static void releaseInitLock() {
        synchronized (initLock) {
            initLock.notify();
        }
    }
}
