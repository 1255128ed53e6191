/*
 * Configuration of one named object, adding dependency lists and a parent name to
 * BasicObjectConfiguration. addToObjectConfigurations registers it under its full dotted name
 * together with any nested definitions. initializeObject later fills in the instance already bound
 * under that name and attaches it to its parent.
 */
package com.sun.jme.toolkit.bootstrap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;

public class ObjectConfiguration extends BasicObjectConfiguration {
	protected List<String> dependencies;
	protected List<String> dependents;
	protected String parent;

	public List<String> getDependencies() {
		return dependencies;
	}

	/**
	 * Lists are created on first add, so getDependencies and getDependents return null until
	 * something is added.
	 */
	public void addDependency(String dependency) {
		if (dependencies == null)
			dependencies = new ArrayList(1);
		dependencies.add(dependency);
	}

	public void addDependent(String dependency) {
		if (dependents == null)
			dependents = new ArrayList(1);
		dependents.add(dependency);
	}

	public List<String> getDependents() {
		return dependents;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parentObjectName) {
		parent = parentObjectName;
	}

	public void addToObjectConfigurations(Map<String, ObjectConfiguration> objectConfigurations,
			String fullName) {
		objectConfigurations.put(fullName, this);
		maybeAddToObjectConfigurations(objectConfigurations, fullName);
	}

	/**
	 * Nested definitions are present only after createChildrenDefinitions has been called on this
	 * object. They are added with this object's full name as prefix through the inherited
	 * addToObjectConfigurations.
	 */
	void maybeAddToObjectConfigurations(Map<String, ObjectConfiguration> objectConfigurations,
			String fullName) {
		if (childrenDefinitions != null)
			super.addToObjectConfigurations(objectConfigurations, fullName);
	}

	/**
	 * The instance must already be bound under name. The parent is looked up before fields are
	 * set, so that initializeFields receives it. Attaching happens only when both parent and
	 * parentAttachMethod are set, and a parent that resolves to null then throws
	 * IllegalArgumentException.
	 */
	void initializeObject(String name, Context namingContext, Properties properties,
			ContainerClassLoader containerClassLoader, Batch batch) throws Exception {
		Object instance = namingContext.lookup(name);
		Class clazz = instance.getClass();
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Parent: " + parent);
		}
		Object parentInstance = parent == null ? null : namingContext.lookup(parent);

		initializeFields(instance, clazz, namingContext, properties, containerClassLoader,
				parentInstance, batch, name);
		if ((parentAttachMethod != null) && (parent != null)) {
			if (parentInstance == null) {
				throw new IllegalArgumentException("Cannot find parent object " + parent);
			}
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("attachInstanceToParent: " + name + "->" + parent + " "
						+ parentAttachMethod);
			}
			attachInstanceToParent(instance, parentInstance, batch, parent, name);
		}
	}

	public String toString() {
		return new StringBuilder().append("ObjectConfiguration").append('[').append("class=")
				.append(className).append(',').append("parent=").append(parent).append(']')
				.toString();
	}
}
