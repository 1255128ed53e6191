/*
 * main returns at once, so started modules are stopped right after startup.
 */
package com.sun.jme.toolkit.bootstrap;

public class MainNamespace_Nop extends MainNamespace {
	protected void main(String[] args) throws Exception {
	}
}
