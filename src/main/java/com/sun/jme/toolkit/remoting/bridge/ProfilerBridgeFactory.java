/*
 * Configures and produces ProfilerBridge instances. create and destroy add this factory to, and
 * remove it from, the services bridge factory. start checks the buffer size. createInstance builds
 * a new bridge for each call, copying in the buffer size and both service names along with the
 * given object server and remoting service.
 */
package com.sun.jme.toolkit.remoting.bridge;

import com.sun.jme.toolkit.bridge.profiler.ProfilerBridge;
import com.sun.jme.toolkit.remoting.server.api.ObjectServer;

public final class ProfilerBridgeFactory implements JavameRemotingBridgeFactory {
	private JavameServicesBridgeFactory jmeServicesBridgeFactory;

	private String jmeServiceName;
	
	private String jseServiceName;
	
	private int bufferSize;
	
	public void setJmeServicesBridgeFactory(
			JavameServicesBridgeFactory jmeServicesBridgeFactory ) {
		this.jmeServicesBridgeFactory = jmeServicesBridgeFactory;
	}

	public void setJmeServiceName( String jmeServiceName ) { this.jmeServiceName = jmeServiceName; }
	
	public void setJseServiceName( String jseServiceName ) { this.jseServiceName = jseServiceName; }
	
	public void setBufferSize(int bufferSize) { this.bufferSize = bufferSize; }
	
	public void create() {
		jmeServicesBridgeFactory.addServiceBridgeFactory(this);
	}

	public void destroy() {
		jmeServicesBridgeFactory.removeServiceBridgeFactory(this);
	}

	/**
	 * Rejects a zero buffer size, since the adapter sizes each stream's record buffer from it;
	 * negative values pass this check.
	 */
	public void start() throws Exception {
		if (bufferSize==0)
			throw new IllegalArgumentException("bufferSize is 0");		
	}

	public JavameServiceBridge createInstance( ObjectServer server, 
			JavameRemotingService service ) {
		// The bridge's start reads these values, so they are all set here before it is returned.
		ProfilerBridge bridge = new ProfilerBridge();
		bridge.setBufferSize(bufferSize);
		bridge.setObjectServer( server );
		bridge.setJmeRemotingService(service);
		bridge.setJmeServiceName(jmeServiceName);
		bridge.setJseServiceName(jseServiceName);
		return bridge;
	}
}
