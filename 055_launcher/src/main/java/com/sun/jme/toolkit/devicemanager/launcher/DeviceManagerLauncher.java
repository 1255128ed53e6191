package com.sun.jme.toolkit.devicemanager.launcher;

import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnectionListener;
import com.sun.jme.toolkit.util.process.GenericProcessRunner;

import java.io.File;
import java.io.IOException;

/**
 * This class listens to the ObjectServerConnection object on the client side.
 * When a connection fails to be created, this class is invoked, which in turn tries
 * to run a process.
 */
public class DeviceManagerLauncher implements ObjectServerConnectionListener {

    /**
     * Not serialized, so a deserialized launcher builds a fresh runner.
     */
    private transient GenericProcessRunner processRunner;
    private String[] commandLine;
    private File workingDirectory;

    /**
     * Set the path to the executable, which will be launched
     */
    public void setExecutable(String exe) {
        // The command line holds only the executable, with no arguments.
        this.commandLine = new String[]{exe};
    }

    public void setWorkingDirectory(File workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public void openFailed() throws IOException {
        // The runner is built on the first failure only, so later calls to setExecutable or
        // setWorkingDirectory do not reach it; each further failure restarts the same runner.
        if (processRunner == null) {
            processRunner = new GenericProcessRunner();
            processRunner.setCommandLine(commandLine);
            processRunner.setWorkingDirectory(workingDirectory);
        }
        processRunner.start();
    }

    public void connectionLost() {
        // This is a launcher. Don't worry about a lost connection
    }
}
