/*
 * Serves remote calls that add (method id 0) or remove (method id 1) a profiler observer on a
 * local ProfilerService. In both cases the observer arrives as an int reference that the stub
 * registry turns into a ProfilerObserverStub. The service is therefore handed that stub, not the
 * caller's object.
 */
package com.sun.jme.services.profiler.skeletons;

import com.sun.jme.remoting.BasicObjectSkeleton;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.profiler.ProfilerObserver;
import com.sun.jme.services.profiler.ProfilerService;
import com.sun.jme.services.profiler.stubs.ProfilerObserverStub;

public final class ProfilerServiceSkeleton extends BasicObjectSkeleton {
    
    protected ProfilerService getLocalObject() {
	return (ProfilerService)localObject;
    }
    
    public void processNextCommand(
	int callId)
	    throws CommException
    {
	commandInputStream.beginRecvCommand(callId);
	
	int methodId = commandInputStream.recvInt();
	switch (methodId) {
	case 0:
	    // The reference is read before endRecvCommand, because all arguments must be taken from
	    // the command stream before it is closed.
	    ProfilerObserver listener0 = (ProfilerObserver)stubRegistry.getOrRegisterObjectStub(commandInputStream.recvInt(), ProfilerObserverStub.class);
	    commandInputStream.endRecvCommand(callId);
	    try {
		getLocalObject().addProfilerObserver(listener0);
		responseOutputStream.beginSendResponse(callId);
		sendNoExceptionResponse();
		responseOutputStream.endSendResponse(callId);
	    }
	    catch (Exception ex0) {
		int exceptionId = getRemoteExceptionId(ex0);
		responseOutputStream.beginSendResponse(callId);
		sendExceptionResponse(exceptionId, ex0);
		responseOutputStream.endSendResponse(callId);
	    }
	    break;
	case 1:
	    // Removal goes through the same registry lookup as adding. A matching reference is
	    // expected to yield the stub that was registered earlier.
	    ProfilerObserver listener1 = (ProfilerObserver)stubRegistry.getOrRegisterObjectStub(commandInputStream.recvInt(), ProfilerObserverStub.class);
	    commandInputStream.endRecvCommand(callId);
	    try {
		getLocalObject().removeProfilerObserver(listener1);
		responseOutputStream.beginSendResponse(callId);
		sendNoExceptionResponse();
		responseOutputStream.endSendResponse(callId);
	    }
	    catch (Exception ex0) {
		int exceptionId = getRemoteExceptionId(ex0);
		responseOutputStream.beginSendResponse(callId);
		sendExceptionResponse(exceptionId, ex0);
		responseOutputStream.endSendResponse(callId);
	    }
	    break;
	default:
	    // Unknown method ids write no response.
	    break;
	}
    }
}
