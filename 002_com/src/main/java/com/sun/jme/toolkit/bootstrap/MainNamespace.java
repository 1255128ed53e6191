/*
 * Runs the container's main process. It optionally starts an init module and installs a root
 * object from system properties, then publishes itself, the container, the shutdown latches, the
 * return code, the standard streams and a copy of the arguments under fixed names. After that it
 * runs the configured modules and the subclass's main. shutdownLatch signals a request to stop,
 * and shutdownFinished is released once module running ends, which the JVM shutdown hook waits
 * for. The value in returnCode at the end is returned.
 */
package com.sun.jme.toolkit.bootstrap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public abstract class MainNamespace extends Namespace implements MainNamespaceMBean 
{
	private static final Logger LOGGER = Logger.getLogger(MainNamespace.class);

	/**
	 * Sets the time, in milliseconds, that the shutdown hook waits for module running to finish:
	 * 60 seconds.
	 */
	private static final long SHUTDOWN_WAIT_TIME = 60000;


	  //System property which optionally names a root object to install.
	protected static final String ROOT_OBJECT_PROPERTY = "root.object";

	  //System property which optionally names an init module to start first.
	protected static final String INIT_MODULE_PROPERTY = "init.module";

	protected static final String MODULES_PROPERTY = "modules"; //list of modules to run

	protected static final String PROCESS_PROPERTY = "process"; //single module used when no module list is given

	protected CountDownLatch shutdownLatch;
	protected CountDownLatch shutdownFinished;
	protected AtomicInteger returnCode;
	

	protected int run(String[] args) throws Exception 
	{
		// The init module batch starts before anything is registered; the returned Batch is not
		// kept.
		startInitModule();

		installRootObject();
		// The latches and return code must exist before they are registered and before the hook
		// that counts them down is installed.
		shutdownLatch = new CountDownLatch(1);
		shutdownFinished = new CountDownLatch(1);
		returnCode = new AtomicInteger();
		registerSingleObject(this,"main-namespace");
		registerSingleObject(container,"container");
		registerSingleObject(shutdownLatch,"shutdown-latch");
		registerSingleObject(shutdownFinished,"shutdown-finished");
		registerSingleObject(returnCode,"return-code");
		registerSingleObject(System.out,"stdout");
		registerSingleObject(System.err,"stderr");
		registerSingleObject(System.in,"stdin");
		registerSingleObject(new ArrayList<String>(Arrays.asList(args)),"args");

		installShutdownHook();
		
		try
		{
			runModules(args);
		}
		finally 
		{
			// Released even when modules fail, so a waiting shutdown hook returns without using
			// its full timeout.
			shutdownFinished.countDown();
			LOGGER.debug("Shutdown finished");
		}
		
		return returnCode.get();
	}
	
	
	private Batch startInitModule() throws Exception 
	{
		String initModule = System.getProperty(INIT_MODULE_PROPERTY);
		if (initModule!=null) 
		{
			return startBatch(initModule,System.getProperties());
		} 
		else 
		{
			return null;
		}
	}
	
	
	private void installRootObject() throws NamingException 
	{
		String rootObjectClassName = System.getProperty(ROOT_OBJECT_PROPERTY);
		if (rootObjectClassName!=null) 
		{
			installRootObject(rootObjectClassName);
		}
	}
	
	
	/**
	 * Any throwable, errors included, is logged and rethrown wrapped in an Exception, and stop is
	 * always called afterwards.
	 */
	void runModules(String[] args) throws Exception 
	{
		try 
		{
			runModules(modulesList(),System.getProperties());
			container.fireModulesStartedEvent();
			main(args);
		} catch (Throwable t) 
		{
			LOGGER.error(t,t);
			throw new Exception(t);
		} finally 
		{
			stop();
		}
	}
	

	  //Called on the same thread after the modules have been started.
	protected abstract void main(String[] args) throws Exception;
	
	
	/**
	 * shutdownLatch is null until run creates it, so this only takes effect once run has started.
	 */
	@Override
	public void shutdown() 
	{
		shutdownLatch.countDown();
	}
	
	
	/**
	 * The modules property is parsed as a list; without it, the single name in process is used.
	 */
	protected static  List<String> modulesList() 
	{
		String modulesStr = System.getProperty(MODULES_PROPERTY);
		if (modulesStr!=null) 
		{
    return StringUtils.parseList(modulesStr);
		} 
		else 
		{
			return Arrays.asList(StringUtils.mandatorySystemPropertyValue(PROCESS_PROPERTY));
		}
	}
	
	
	private void installShutdownHook() 
	{
		Runtime.getRuntime().addShutdownHook(new Thread() 
		{
			public void run() 
			{
				LOGGER.debug("Executing shutdown hook.");
				// Counting down first lets whatever waits on shutdownLatch proceed. The hook then
				// waits up to SHUTDOWN_WAIT_TIME for run to finish, and an interrupt just ends the
				// wait.
				shutdownLatch.countDown();
				try 
				{
					shutdownFinished.await(SHUTDOWN_WAIT_TIME,TimeUnit.MILLISECONDS);
				} 
				catch (InterruptedException ie) 
				{
				}
				LOGGER.debug("Shutdown hook executed.");
			}
		});
	}
}
