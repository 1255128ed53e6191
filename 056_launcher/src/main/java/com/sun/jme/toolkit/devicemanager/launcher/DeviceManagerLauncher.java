package com.sun.jme.toolkit.devicemanager.launcher;

import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnectionListener;
import com.sun.jme.toolkit.util.net.SocketAddressProviderFile;
import com.sun.jme.toolkit.util.process.GenericProcessRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

/** The DeviceManagerLauncher works as a bootstrap for the DeviceManager. Its
	purpose is to attempt to connect to an already running device manager,
	and if there is none, to launch it. 
	DeviceManagerLauncher works by extending the SocketAddressProviderFile class;
	if creating the address file fails, the device manager is launched.*/
public class DeviceManagerLauncher extends SocketAddressProviderFile 
	implements ObjectServerConnectionListener {
	
	/* Runs the device manager process */
	private transient GenericProcessRunner processRunner;
	/* The arguments to start the program */
	private String[] commandLine;
	/* The directory in which to run the program */
	private File workingDirectory;
	
	/** Set the command line to execute **/
	public void setExecutable(String exe) {
		// The executable runs with no arguments and replaces any earlier command line.
		commandLine = new String[] {exe};
	}
	
	/** Set the directory in which to run the program **/
	public void setWorkingDirectory(java.io.File wd) {
		workingDirectory = wd;
	}
	
	/** Attempt to create the file, launching the manager on failure **/	
	public void create() {
		try {
			super.create();
		} catch (Exception ex) {
			try {
				// An IOException from launching is dropped here, so create() does not report it.
				openFailed();
			} catch (IOException ex2) {}
		}	
	
	}
	
	/** Cause the manager to launch unless it is already running **/
	public void openFailed() throws IOException {
		// A stopped runner is dropped so a fresh process can start, while a live one is kept, so
		// repeated failures never launch a second manager.
		if (processRunner != null && processRunner.isStopped()) {
			processRunner = null;
		}
		if (processRunner == null) {
			processRunner = new GenericProcessRunner();
			processRunner.setCommandLine(commandLine);
			processRunner.setWorkingDirectory(workingDirectory);
			processRunner.start();
		}
	}
	
	/** A lost connection is ignored **/
	public void connectionLost() {
	}	
	
	public java.net.InetSocketAddress getSocketAddress() {
		// create() runs on every lookup, so a missing manager gets launched before the address is
		// read.
		create();
		return super.getSocketAddress();
	}
	
}
