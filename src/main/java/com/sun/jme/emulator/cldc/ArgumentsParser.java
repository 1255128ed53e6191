/*
 * Turns the emulator's command-line arguments into the argument list handed to the VM launcher,
 * and keeps the device id and the console and debugger port numbers for the getters.
 * processArguments walks the array once. Some flags are consumed here, some are recorded and also
 * forwarded, -XrunKDP is rewritten and configures the debug proxy, and everything else passes
 * through unchanged. The launcher, the workdir helper and the debug proxy must be set before
 * processArguments runs. Until then the getters return 0 and -1.
 */
package com.sun.jme.emulator.cldc;

import com.sun.jme.emulator.generic.AbstractArgumentParser;
import com.sun.jme.toolkit.environment.WorkdirHelper;
import com.sun.jme.toolkit.util.propstrparser.PropStringParser;
import com.sun.jme.toolkit.vm.ProcessLauncher;

import java.util.ArrayList;
import java.util.List;

import kdp.KDP;

import org.apache.log4j.Logger;

public class ArgumentsParser extends AbstractArgumentParser {
    private static final Logger LOGGER = Logger.getLogger(ArgumentsParser.class);

    private int deviceId;
    /**
     * -1 marks a port that was not given or could not be parsed.
     */
    private int stdoutPortNumber = -1;
    private int stderrPortNumber = -1;
    private int jdwpPortNumber = -1;
    private ProcessLauncher launcher;
    private KDP debugProxy;
    private static final int DEFAULT_DEBUGGER_PORT = 2800;
    private static final int DEFAULT_JDWP_PORT = 5086;
    private WorkdirHelper workdirHelper;

    public void setLauncher(ProcessLauncher launcher) {
        this.launcher = launcher;
    }

    public void setDebugProxy(KDP debugProxy) {
        this.debugProxy = debugProxy;
    }

    public void setWorkdirHelper(WorkdirHelper workdirHelper) {
        this.workdirHelper = workdirHelper;
    }

    /**
     * Null entries in the array are skipped.
     */
    public void processArguments(String[] args) {
        List processedArgs = new ArrayList();

        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                continue;
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Processing argument " + args[i]);
            }
            //first of all - check arguments that are not redirected to sublaunchers
            if (args[i].equals("-Xdevice") || args[i].startsWith("-Xdevice:")) {
                // Device selection flags are consumed here and never reach the launcher.
                continue;
            } else if (args[i].startsWith("-Xdeviceid:")) {
                // The text after the colon is trimmed, so "-Xdeviceid: 3" gives 3; unlike the port
                // flags, a non-numeric id throws NumberFormatException.
                deviceId = Integer.parseInt(args[i].substring("-Xdeviceid:".length()).trim());

            } else if (args[i].equals("-stdoutport")) {
                // The value is the next element, consumed by ++i; if the flag is the last argument
                // it is neither recorded nor forwarded.
                if (i + 1 < args.length) {
                    // The raw value is forwarded even when it fails to parse and the stored port
                    // falls back to -1.
                    stdoutPortNumber = parseInt(args[++i], -1);
                    processedArgs.add("-stdoutport");
                    processedArgs.add(args[i]);
                }

            } else if (args[i].equals("-stderrport")) {
                if (i + 1 < args.length) {
                    stderrPortNumber = parseInt(args[++i], -1);
                    processedArgs.add("-stderrport");
                    processedArgs.add(args[i]);
                }

            } else if (args[i].startsWith("-XrunKDP:")) {
                PropStringParser parser = PropStringParser.createInstance(args[i].substring("-XrunKDP:".length()));
                // Example: "-XrunKDP:port=5000" gives 5000; without a port key 5086 is used.
                jdwpPortNumber = parser.getIntValue("port", DEFAULT_JDWP_PORT);


                // The proxy is told the JDWP port, the VM host and the port found here; only the
                // found port reaches the VM, as "-debugger -port <n>", and the original -XrunKDP
                // text is dropped.
                SocketLocator sl = new SocketLocator();
                int kdwpPort = sl.findFreePort(DEFAULT_DEBUGGER_PORT);
                debugProxy.setKvmHost("127.0.0.1");
                debugProxy.setJdwpPort(jdwpPortNumber);
                debugProxy.setKdwpPort(kdwpPort);

                //change -XrunKDP:port=...-> -debugger -port <free kdwp port>
                processedArgs.add("-debugger");
                processedArgs.add("-port");
                processedArgs.add(Integer.toString(kdwpPort));
            } else {
                processedArgs.add(args[i]);
            }

        }

        if (debugProxy != null) {
            // The work directory is chosen by device id, which is 0 when no -Xdeviceid was given.
            debugProxy.setWorkdir(workdirHelper.deviceWorkDirectory(Integer.toString(deviceId)).getAbsolutePath());
        }
        launcher.appendArguments(processedArgs);
        // Runs after all collected arguments have been appended.
        launcher.prependArgument("--");
    }


    public int getDeviceId() {
        return deviceId;
    }

    public int getStdoutPortNumber() {
        return stdoutPortNumber;
    }

    public int getStderrPortNumber() {
        return stderrPortNumber;
    }

    public int getJdwpPortNumber() {
        return jdwpPortNumber;
    }

    public boolean isMinimized() {
        return false;
    }

    public StringBuffer getAppName() {
        return new StringBuffer("CLDC HI-Prototype");
    }

    /**
     * Returns the default instead of throwing; for example "12x" gives -1.
     */
    private static int parseInt(String arg, int defaultValue) {
        try {
            return Integer.parseInt(arg);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
