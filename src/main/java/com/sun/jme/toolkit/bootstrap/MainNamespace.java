/*
 * Drives a process's lifetime. run starts an optional init module, switches to an optional root
 * context, and binds this object, the container, the shutdown latches, a return code, the standard
 * streams and the argument list into the naming context. It then starts the configured modules and
 * calls the subclass's main. Batches are stopped in reverse start order, and shutdownFinished is
 * released last so that waiters learn stopping is over.
 */
package com.sun.jme.toolkit.bootstrap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public abstract class MainNamespace extends Namespace implements MainNamespaceMBean {
	private static final Logger LOGGER = Logger.getLogger(MainNamespace.class);
	protected static final String ROOT_OBJECT_PROPERTY = "root.object";
	protected static final String INIT_MODULE_PROPERTY = "init.module";
	protected static final String MODULES_PROPERTY = "modules";
	protected static final String PROCESS_PROPERTY = "process";
	protected CountDownLatch shutdownLatch;
	protected CountDownLatch shutdownFinished;
	protected AtomicInteger returnCode;

	int run(String[] args) throws Exception {
		Batch initBatch = startInitModule();

		installRootObject();
		shutdownLatch = new CountDownLatch(1);
		shutdownFinished = new CountDownLatch(1);
		returnCode = new AtomicInteger();
		registerSingleObject(this, "main-namespace");
		registerSingleObject(container, "container");
		registerSingleObject(shutdownLatch, "shutdown-latch");
		registerSingleObject(shutdownFinished, "shutdown-finished");
		registerSingleObject(returnCode, "return-code");
		registerSingleObject(System.out, "stdout");
		registerSingleObject(System.err, "stderr");
		registerSingleObject(System.in, "stdin");
		registerSingleObject(new ArrayList(Arrays.asList(args)), "args");

		// shutdownFinished is counted down even when runModules or stopping the init batch throws.
		try {
			runModules(args);
		} finally {
			try {
				if (initBatch != null)
					initBatch.stopObjects();
			} finally {
				shutdownFinished.countDown();
			}
		}
		return returnCode.get();
	}

	private void installRootObject() throws NamingException {
		String rootObjectName = System.getProperty("root.object");
		if (rootObjectName != null)
			installRootObject(rootObjectName);
	}

	/**
	 * init.module is started before the root object is installed, so its batch uses the original
	 * naming context.
	 */
	Batch startInitModule() throws Exception {
		Batch initBatch = null;
		String initModuleName = System.getProperty("init.module");
		if (initModuleName != null)
			initBatch = startBatch(initModuleName, System.getProperties());
		return initBatch;
	}

	void runModules(String[] args) throws Exception {
		List<String> moduleNames = modulesList();
		Batch[] batch = new Batch[moduleNames.size()];
		int i = 0;
		// i counts only batches that started: if the second of three fails to start, only the
		// first is stopped. Any failure, including one from main, is logged and rethrown wrapped
		// in Exception.
		try {
			for (String moduleName : moduleNames) {
				batch[i] = startBatch(moduleName, System.getProperties());
				i++;
			}
			main(args);
		} catch (Throwable e) {
			LOGGER.error(e,e);
			throw new Exception(e);
		} finally {
			while (--i >= 0)
				batch[i].stopObjects();
		}
	}

	protected abstract void main(String[] args) throws Exception;

	/**
	 * Valid only after run has created the latch. Counting it down releases a main that waits on
	 * it.
	 */
	public void shutdown() {
		shutdownLatch.countDown();
	}

	/**
	 * The modules property is parsed by StringUtils into a list. Without it, the single module
	 * named by the process property runs.
	 */
	static List<String> modulesList() {
		String modules = System.getProperty("modules");
		if (modules != null) {
			return StringUtils.parseList(modules);
		}
		return Arrays.asList(new String[] { StringUtils
				.mandatorySystemPropertyValue("process") });
	}
}
