/*
 * Manages a serial connection through the SosProxy singleton, holding line settings (baud rate,
 * data bits, stop bits, parity) that connect passes on unchanged. start reads the last chosen port
 * name from the properties file given to setPropertiesFile, and storeProperties writes a new one
 * back, so setPropertiesFile must be called before either. getPortIdentifiers lists serial ports
 * through javax.comm, whose native library the static block loads once. The connected flag is set
 * only by initialize and cleared by disconnect, never by connect itself.
 */
package com.sun.jme.toolkit.comm;

import com.oracle.sos.proxy.SosProxy;
import com.sun.jme.toolkit.dllloader.DllLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.comm.CommPortIdentifier;

import org.apache.log4j.Logger;

/**
 * Wraps a {@link SosProxy} connection to a serial port, keeping the selected
 * port in a properties file.
 */
public class SosProxyWrapper {

	/**
	 * Assign this class a logger
	 */
	private static final Logger LOGGER =
		Logger.getLogger(SosProxyWrapper.class);

	/** Library name */
	private static final String COMM_LIBRARY_NAME = "comm";
	private static final String PORT = "PORT";

	private SosProxy sosProxy;

	private int dataBits;

	private int stopBits;

	private int parity;

	private int baudRate;

	/** Path to properties file */
	private String propertiesFilename;

	/** Port properties populated when we start */
	private Properties commProperties;

	private String portName;

	private AtomicBoolean connected = new AtomicBoolean();

	static {

		// A load failure is only logged, so the class still initializes.
		try {

			DllLoader.loadLibrary(COMM_LIBRARY_NAME);
		} catch (UnsatisfiedLinkError ule) {

			LOGGER.error("Couldn't find comm library");
		}
	}

	public SosProxyWrapper() {

		commProperties = new Properties();
	}

	public void start() {
		
		InputStream inputStream=null;
		try {
			inputStream =
				new FileInputStream(propertiesFilename);
			commProperties.load(inputStream);
			// getProperty yields null when PORT is absent, leaving portName unset so getPortName
			// falls back to its argument.
			portName = commProperties.getProperty(PORT);
		} catch (IOException ioe) {
			// A missing or unreadable properties file leaves the port unset
		}finally{
		    if(inputStream!=null){
			try {
			    inputStream.close();
			} catch (IOException e) {
			    LOGGER.warn("Could not close an input stream of 'comm.properties'");
			}
		    }
		}

	}

	/**
	 * Returns the stored port if start or an earlier call set one, otherwise adopts the argument,
	 * so the first non-null argument sticks: with no PORT loaded, getPortName("COM1") returns COM1
	 * and a later getPortName("COM2") still returns COM1.
	 */
	public String getPortName(final String portName) {

		if (this.portName == null)
			this.portName = portName;
		
		return this.portName;
	}

	public void stop() {

		disconnect();
	}

	public int getDataBits() {
		return dataBits;
	}

	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
	}

	public int getStopBits() {
		return stopBits;
	}

	public void setStopBits(int stopBits) {
		this.stopBits = stopBits;
	}

	public int getParity() {
		return parity;
	}

	public void setParity(int parity) {
		this.parity = parity;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	/**
	 * @param propertiesFilename
	 */
	public void setPropertiesFile(String propertiesFilename) {
		this.propertiesFilename = propertiesFilename;
	}

	/**
	 * Return a list of the names of all of the comm ports.
	 *
	 * @return A list of the names of the serial ports
	 */
	@SuppressWarnings("unchecked")
	public List<String> getPortIdentifiers() {

		List<String> portIdentifiers = new ArrayList<String>();
		CommPortIdentifier portId = null; // an instance of
		// CommPortIdentifier
		Enumeration<CommPortIdentifier> en =null;

		// Collect the names of all serial ports, sorted.
		synchronized (this){
		     // Only obtaining the enumeration is locked; iterating it runs outside the lock.
		     en = CommPortIdentifier.getPortIdentifiers();
		}

		while (en.hasMoreElements()) {

			portId = en.nextElement();
			// Ports of any other type are skipped.
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {

				portIdentifiers.add(portId.getName());
			}
		}

		Collections.sort(portIdentifiers);

		return portIdentifiers;
	}

	public void initialize() {

		connected.set(true);
	}

	public void connect(final String portName) throws IOException {

		synchronized (this) {
			// The proxy is fetched once, under the lock; the connect call below runs unlocked with
			// whatever line settings are current.
			if (sosProxy == null) {
				
				sosProxy =
					SosProxy.getInstance();
			}
		}
		sosProxy.connect(portName, baudRate, dataBits,
			stopBits, parity);
	}

	public void storeProperties(final String portName) {

		OutputStream fos=null;
		try {
			// The port is set in memory before any file work, so it stays in commProperties even
			// if writing fails.
			commProperties.setProperty(PORT, portName);
			File propertiesFile =new File(propertiesFilename);
			File propertiesDir = propertiesFile.getParentFile();
			// getParentFile is null for a bare filename, which is then written relative to the
			// working directory.
			if (propertiesDir != null && !propertiesDir.exists()) {
				propertiesDir.mkdirs();
			}
			fos =
				new FileOutputStream(propertiesFile);
			
			commProperties.store(fos, null);
		} catch (Exception e) {
			LOGGER.error("Could not store 'comm.properties'", e);
		}finally{
		    try {
			    if(fos!=null){
				fos.close();
			    }
			} catch (IOException e) {
			    LOGGER.error("Could not close the 'comm.properties' output stream ", e);
			}
	    
		}
	}

	public synchronized void disconnect() {

		// Does nothing if connect was never called, so a flag set by initialize stays true in that
		// case.
		if (sosProxy != null) {
			
			connected.set(false);
			sosProxy.disconnect();
		}
	}

	public boolean connected() {
		return connected.get();
	}

}
