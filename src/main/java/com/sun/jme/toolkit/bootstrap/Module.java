/*
 * Node in a definition tree whose children are keyed by simple name. addToObjectConfigurations
 * flattens the tree into a map keyed by dotted full names.
 */
package com.sun.jme.toolkit.bootstrap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Module {
	protected Map<String, Module> childrenDefinitions;

	/**
	 * Replaces any existing children map, so earlier children are dropped.
	 */
	Map<String, Module> createChildrenDefinitions() {
		childrenDefinitions = new HashMap();

		return childrenDefinitions;
	}

	public void addToObjectConfigurations(Map<String, ObjectConfiguration> objectConfigurations,
			String parentName) {
		for (Map.Entry configuration : childrenDefinitions.entrySet())
			((Module) configuration.getValue()).addToObjectConfigurations(objectConfigurations,
					name(parentName, (String) configuration.getKey()));
	}

	/**
	 * A null or empty outer name leaves name unchanged: name("", "x") is x, and name("a", "b") is
	 * a.b.
	 */
	static String name(String outerName, String name) {
		if ((outerName == null) || (outerName.length() == 0)) {
			return name;
		}
		return outerName + '.' + name;
	}

	protected abstract List<String> getImportedModules();
}
