package com.sun.jme.toolkit.util.parmon;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * A parent process listener implementation that performs the minimum actions required to shutdown
 * a child process when its parent process terminates.
 * 
 * The approach used here is to fire a shutdown latch, the child then continues its shutdown procedure.
 *
 */
public final class ParentInitiatedShutdown implements ParentProcessListener
{
	/**
	 * Obtain a log4j Logger to write messages to file
	 */
	private static final Logger LOGGER = Logger.getLogger(ParentInitiatedShutdown.class);
	
	/**
	 * The shutdown latch, counted down by this class
	 */
	private CountDownLatch shutdownLatch;
	
	/**
	 * Must be set before the monitor can report a termination.
	 */
	public void setShutdownLatch(CountDownLatch shutdownLatch)
	{
		this.shutdownLatch = shutdownLatch;
	}
	
	/**
	 * Runs on the monitor's notification thread; extra calls once the latch reaches zero have no
	 * further effect.
	 */
	public void processTerminated()
	{
		LOGGER.debug("Shutting down.");
		// Signal the owner of the latch to shut down
		shutdownLatch.countDown();
	}
}
