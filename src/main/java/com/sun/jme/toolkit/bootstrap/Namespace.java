/*
 * Holds a naming context and a container, and starts batches of modules against them. startBatch
 * gets a set of module names from container.resolveBatch. createBatch collects the object
 * configurations of modules this namespace has not loaded before into one name-ordered map. The
 * batch then instantiates, initializes and starts its objects in that order. Objects are
 * registered and looked up by name in namingContext, which installRootObject may replace.
 */
package com.sun.jme.toolkit.bootstrap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class Namespace {
	private static final Logger LOGGER = Logger.getLogger(Namespace.class);
	transient List<String> loadedModulesList = new ArrayList();
	protected Context namingContext;
	protected BareContainer container;

	public void setNamingContext(Context namingContext) {
		this.namingContext = namingContext;
	}

	public void setContainer(BareContainer container) {
		this.container = container;
	}

	public Context getNamingContext() {
		return namingContext;
	}

	/**
	 * rebind replaces any object already bound under the name rather than failing.
	 */
	public void registerSingleObject(Object object, String name) throws NamingException {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Registering object " + name);
		namingContext.rebind(name, object);
	}

	public Object findObject(String name) throws Exception {
		return namingContext.lookup(name);
	}

	/**
	 * Throws ClassCastException when the bound object is not an instance of clazz.
	 */
	public <T> T findObject(Class<T> clazz, String name) throws Exception {
		return clazz.cast(namingContext.lookup(name));
	}

	/**
	 * The looked-up object becomes this namespace's context and is rebound under its own name
	 * inside itself, so later lookups of rootObjectName still find it.
	 */
	public void installRootObject(String rootObjectName) throws NamingException {
		LOGGER.debug("Installing root object " + rootObjectName);

		Object root = namingContext.lookup(rootObjectName);
		if (root == null) {
			throw new IllegalArgumentException("Cannot find root object " + rootObjectName);
		}
		if (!(root instanceof Context)) {
			throw new IllegalArgumentException("Root object must be inherited from Context!");
		}
		namingContext = ((Context) root);
		namingContext.rebind(rootObjectName, root);
	}

	public Batch startBatch(String moduleName, Properties properties) throws Exception {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Starting batch, base module " + moduleName);
		}
		Set availableModules = container.resolveBatch(moduleName);
		Batch batch = createBatch(availableModules);
		batch.setRootModuleName(moduleName);
		batch.setEnvironment(properties);
		batch.setNamingContext(namingContext);
		batch.instantiateObjects();
		batch.initializeObjects();
		batch.startObjects();
		return batch;
	}

	/**
	 * The TreeMap orders configurations by full name. Modules already loaded by an earlier batch
	 * are left out, so their objects are not created twice.
	 */
	public Batch createBatch(Set<String> modules) throws IOException {
		Batch batch = newBatch();
		batch.setClassLoader(container.containerClassLoader);
		LOGGER.debug("Created objectConfigurations");
		batch.objectConfigurations = new TreeMap();
		for (String module : notLoadedModules(modules)) {
			container.findObjectDefinition(module).addToObjectConfigurations(
					batch.objectConfigurations, "");
		}
		return batch;
	}

	/**
	 * container.batch.class may name a Batch subclass with an accessible no-argument constructor.
	 * Any failure to load or create it becomes IllegalArgumentException.
	 */
	private Batch newBatch() {
		String batchClassName = System.getProperty("container.batch.class");
		if (batchClassName != null)
			try {
				return (Batch) Class.forName(batchClassName).newInstance();
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		return new Batch();
	}

	/**
	 * Modules are marked as loaded as soon as they are returned, before their batch starts. A
	 * module whose batch later fails is therefore still treated as loaded.
	 */
	public List<String> notLoadedModules(Set<String> modules) throws IOException {
		List result = new ArrayList();
		for (String moduleName : modules)
			if (loadedModulesList.contains(moduleName)) {
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("Module " + moduleName + " already loaded");
			} else {
				result.add(moduleName);
				loadedModulesList.add(moduleName);
			}
		return result;
	}
}
