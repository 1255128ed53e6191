package com.sun.jme.toolkit.bootstrap;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class MainNamespace_Class extends MainNamespace {
	private static final Logger LOGGER = Logger.getLogger(MainNamespace_Class.class);
	protected static final String MAIN_CLASS_PROPERTY = "main.class";

	/**
	 * Without main.class nothing runs, and run moves straight on to stopping the modules.
	 */
	protected void main(String[] args) throws Exception {
		String className = System.getProperty("main.class");
		if (className != null)
			runMainMethod(className, args);
	}

	public void runMainMethod(String className, String[] args) throws Exception {
		LOGGER.info("Delegating to main() of " + className);
		runMethod(className, "main", args);
	}

	/**
	 * Loads the class through the container class loader so module classpaths are visible. Prefers
	 * a static method taking (Container, String[]) and passes the container; if it is missing, it
	 * always falls back to static main(String[]).
	 */
	void runMethod(String className, String methodName, String[] args) throws Exception {
		if ((className == null) || (methodName == null))
			return;

		Class mainClass = container.containerClassLoader.loadClass(className);
		try {
			Method method = mainClass.getMethod(methodName,
					new Class[] { Container.class, String[].class });

			LOGGER.debug("Calling method:" + methodName + " in class: " + className);
			method.invoke(null, new Object[] { container, args });
		} catch (NoSuchMethodException e) {
			LOGGER.debug("Calling static void main(String[] args) in class: " + className);
			mainClass.getMethod("main", new Class[] { String[].class })
					.invoke(null, new Object[] { args });
		}
	}
}
