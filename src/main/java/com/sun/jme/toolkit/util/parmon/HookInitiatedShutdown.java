package com.sun.jme.toolkit.util.parmon;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * A {@link Runnable} which, when registered as a JVM shutdown hook via {@link #start()} and given
 * the trigger and finished latches, counts down the trigger latch and then waits a bounded time
 * for the finished latch before letting the JVM carry on shutting down.
 *
 */
public final class HookInitiatedShutdown implements Runnable
{
	/**
	 * Obtain a log4j Logger to write messages to file
	 */
	private static final Logger LOGGER = Logger.getLogger(HookInitiatedShutdown.class);

	/**
	 * The latch that starts the shutdown, this object counts down that latch
	 */
	private CountDownLatch shutdownTriggerLatch;

	/**
	 * This latch is counted down when then shutdown operation has completed
	 */
	private CountDownLatch shutdownFinishedLatch;

	/**
	 * The time in milliseconds to wait for the shutdown to finish before continuing on
	 * and terminating the JVM
	 */
	private int shutdownWaitTime;

	/**
	 * Each call registers one more hook thread, so call this once, and only after the latches and
	 * wait time are set.
	 */
	public void start()
	{
		Runtime.getRuntime().addShutdownHook(new Thread(this));
	}

	public void setShutdownTriggerLatch(CountDownLatch shutdownTriggerLatch)
	{
		this.shutdownTriggerLatch = shutdownTriggerLatch;
	}

	public void setShutdownFinishedLatch(CountDownLatch shutdownFinishedLatch)
	{
		this.shutdownFinishedLatch = shutdownFinishedLatch;
	}

	/**
	 * Value is in milliseconds; zero or less means the hook does not wait at all unless the
	 * finished latch is already open.
	 */
	public void setShutdownWaitTime(int shutdownWaitTime)
	{
		this.shutdownWaitTime = shutdownWaitTime;
	}

	public void run()
	{
		// Executes on the shutdown hook thread the JVM provides

		// Fire the shutdown trigger latch to begin shutting down
		LOGGER.debug("Shutting down.");
		// Counting down before waiting lets the shutdown work start; waiting first would always
		// burn the full wait time.
		shutdownTriggerLatch.countDown();

		// An interrupt only ends the wait early; the JVM then finishes shutting down regardless.
		try
		{
			// Block the shutdown thread until the shutdown is reported as finished,
			// or until the shutdown wait time elapses
			shutdownFinishedLatch.await(shutdownWaitTime, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			// Ignore and let the JVM continue shutting down
		}
	}
}
