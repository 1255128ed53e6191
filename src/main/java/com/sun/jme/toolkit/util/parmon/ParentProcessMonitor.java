package com.sun.jme.toolkit.util.parmon;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

/**
 * This class monitors a parent process and notifies listeners when the parent process terminates.
 *
 */
public final class ParentProcessMonitor
{
	/**
	 * The JNI library that implements this functionality
	 */
	static
	{
		// Loaded when the class initializes; if the library cannot be found, the class cannot be
		// used at all.
		System.loadLibrary("parentmon");
	}

	/**
	 * Obtain a log4j Logger to write messages to file
	 */
	private static final Logger LOGGER = Logger.getLogger(ParentProcessMonitor.class);

	/**
	 * A collection of parent process listeners, add items to this collection prior to calling {@code start}
	 */
	private final Set<ParentProcessListener> parentProcessListeners = new CopyOnWriteArraySet<ParentProcessListener>();

	/**
	 * Data held for the monitor by the JNI layer, initialized by {@code initialize}
	 */
	@SuppressWarnings("unused")
	private long nativeData;

	public ParentProcessMonitor()
	{
		// Any IllegalStateException from the native setup propagates out of the constructor.
		initialize();
	}

	/**
	 * Duplicates are ignored; changes made while listeners are being notified do not affect the
	 * loop already running.
	 */
	public void addParentProcessListener(ParentProcessListener listener)
	{
		parentProcessListeners.add(listener);
	}

	public void removeParentProcessListener(ParentProcessListener listener)
	{
		parentProcessListeners.remove(listener);
	}

	/**
	 * Start listening for the death of the parent process; if the JNI layer throws an
	 * IllegalStateException, it is logged and notifications stay disabled
	 */
	public void start()
	{
		try
		{
			// Only IllegalStateException is caught here, so listeners stay registered but are
			// never called.
			startNative();
		}
		catch (IllegalStateException e)
		{
			LOGGER.error("Failed to start! Notifications will be disabled.", e);
		}
	}

	/**
	 * Stop listening for the death of the parent process
	 */
	public void stop()
	{
		stopNative();
	}

	/**
	 * Initialize this monitor, initializes the {@code nativeData} field using JNI
	 * 
	 * @throws IllegalStateException
	 */
	private native void initialize() throws IllegalStateException;

	/**
	 * JNI implementation starts listening for the death of the parent process
	 * 
	 * @throws IllegalStateException
	 */
	private native void startNative() throws IllegalStateException;

	/**
	 * JNI implementation stops listening for the death of the parent process
	 */
	private native void stopNative();

	/**
	 * Notify listeners that the parent process has terminated, this method is called
	 * from the JNI layer
	 */
	private void parentTerminated()
	{
		LOGGER.debug("Parent process terminated.");

		// Catching Throwable keeps errors out of the native caller; a listener that throws does
		// not stop the remaining ones from being notified.
		try
		{
			// Give the calling thread this class's class loader as its context class loader
			fixContextClassLoader();

			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Notifying " + parentProcessListeners.size() + " listeners.");

			// Notify all listeners that the parent process has died
			for (ParentProcessListener listener : parentProcessListeners)
			{
				try
				{
					listener.processTerminated();
				}
				catch (Throwable throwable)
				{
					LOGGER.error("Exception while notifying listener.", throwable);
				}
			}
		}
		catch (Throwable throwable)
		{
			LOGGER.error("Exception while notifying listeners.", throwable);
		}
	}

	/**
	 * Sets the context class loader of the current thread to the class loader of this class
	 */
	private static void fixContextClassLoader()
	{
		// Listeners that load classes or resources through the context class loader then resolve
		// them via this class's loader.
		Thread.currentThread().setContextClassLoader(ParentProcessMonitor.class.getClassLoader());
	}
}
