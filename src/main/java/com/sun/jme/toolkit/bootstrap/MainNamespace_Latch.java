/*
 * main blocks until shutdown() releases the latch, keeping the started modules running until then.
 */
package com.sun.jme.toolkit.bootstrap;

public class MainNamespace_Latch extends MainNamespace {
	protected void main(String[] args) throws Exception {
		shutdownLatch.await();
	}
}
