/*
 * Property editor base that can be given the generic type arguments of the property it edits.
 * Without them every parameter type reads as Object.
 */
package com.sun.jme.toolkit.bootstrap;

import java.beans.PropertyEditorSupport;

public abstract class GenericsPropertyEditorSupport extends PropertyEditorSupport {
	private Class[] params;

	protected Class getParameterType(int index) {
		if (params == null) {
			return Object.class;
		}
		return params[index];
	}

	void setClassParameters(Class[] params) {
		this.params = params;
	}

	void clearParameters() {
		params = null;
	}
}
