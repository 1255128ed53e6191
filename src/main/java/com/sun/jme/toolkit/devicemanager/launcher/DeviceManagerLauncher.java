/*
 * Launches the device manager as an external process when opening a connection fails, using a
 * command line and working directory that must be set first. The runner is built on the first
 * failure and reused, so later setter calls don't reach it.
 */
package com.sun.jme.toolkit.devicemanager.launcher;

import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnectionListener;
import com.sun.jme.toolkit.util.process.GenericProcessRunner;

import java.io.File;
import java.io.IOException;

/**
 * <code>DeviceManagerLauncher</code> handles launching of the device manager
 * process when opening a connection to it fails.
 *
 */
public class DeviceManagerLauncher
    implements ObjectServerConnectionListener
{

    private transient GenericProcessRunner processRunner;
    private String commandLine;
    private File workingDirectory;

    public void setCommandLine( String commandLine )
    {
        this.commandLine = commandLine;
    }

    public void setWorkingDirectory( File workingDirectory )
    {
        this.workingDirectory = workingDirectory;
    }

    public void openFailed()
        throws IOException
    {
        if ( this.processRunner == null )
        {
            processRunner = new GenericProcessRunner();
            processRunner.setCommandLine( commandLine );
            processRunner.setWorkingDirectory( workingDirectory );
        }

        // Called on every failed open, not just the first, so repeated failures call start again.
        this.processRunner.start();
    }

    /**
     * A lost connection triggers no launch; only a failed open does.
     */
    public void connectionLost()
    {
        // do nothing
    }
}
