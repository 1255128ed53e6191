/*
 * Launches a command line through Runtime.exec in an optional working directory and discards every
 * output line. Both setters must be called before start.
 */
package com.sun.jme.toolkit.util.process;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class GenericProcessRunner extends AbstractProcessRunner {
    private static final Logger LOGGER = 
        Logger.getLogger(GenericProcessRunner.class);
    
    private String commandLine;
    private File workingDirectory;
    
    public void setCommandLine(String commandLine) {
        this.commandLine = commandLine;
    }
    
    public void setWorkingDirectory(File workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    @Override
    protected Process startProcess() throws IOException {
        LOGGER.info("Starting process: " + commandLine);
        // Runtime.exec splits the string on whitespace, and a null workingDirectory makes the
        // child use this JVM's current directory.
        return Runtime.getRuntime().exec(commandLine, null, workingDirectory);
    }

    @Override
    protected void handleOutput(String output) {
    
    }
}
