/*
 * Management interface exposing shutdown, which MainNamespace implements by releasing its shutdown
 * latch.
 */
package com.sun.jme.toolkit.bootstrap;

public abstract interface MainNamespaceMBean {
	public abstract void shutdown();
}
