/*
 * Connects the device-side profiler service to the local object server. start registers the remote
 * stub class, fetches a reference to the service and, if one is returned, wraps it in a
 * ProfilerAdapter that is registered under the JSE-side name; stop closes the adapter's streams
 * and listeners, then unregisters it.
 */
package com.sun.jme.toolkit.bridge.profiler;

import com.sun.jme.remoting.CommException;
import com.sun.jme.services.profiler.ProfilerService;
import com.sun.jme.toolkit.remoting.bridge.JavameServiceBridge;

public final class ProfilerBridge extends JavameServiceBridge {
	private ProfilerAdapter profilerAdapter;
	
	private ProfilerService profilerJmeService;
	
	private int bufferSize;
	
	public void setBufferSize(int bufferSize) { this.bufferSize = bufferSize; }
	
	public void start() throws CommException {
		jmeRemotingService.registerObjectStubClass( jmeServiceName,
				ProfilerService.class );
		profilerJmeService = (ProfilerService) jmeRemotingService.
				getRemoteObjectReference(jmeServiceName, ProfilerService.class);
		// With no remote reference, no adapter exists, so stop later does nothing.
		if ( profilerJmeService != null ) {
			profilerAdapter = new ProfilerAdapter(profilerJmeService);
			// Set before registration, because each stream's getNextRecords sizes its record
			// buffer from this value.
			profilerAdapter.setBufferSize(bufferSize);

			objectServer.registerObject( profilerAdapter, jseServiceName );
		}
	}

	public void stop() {
		if ( profilerAdapter != null ) {
			profilerAdapter.stop();
			objectServer.unregisterObject(jseServiceName);
		}
	}
}
