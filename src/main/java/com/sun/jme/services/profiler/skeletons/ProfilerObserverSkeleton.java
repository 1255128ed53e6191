/*
 * Dispatches remote calls to a local ProfilerObserver. Method id 0 carries a report id and an int
 * reference to a remote record stream; the reference becomes a stub before processProfileData
 * runs, and the outcome goes back as a normal or an exception response.
 */
package com.sun.jme.services.profiler.skeletons;

import com.sun.jme.remoting.BasicObjectSkeleton;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.profiler.ProfilerObserver;
import com.sun.jme.services.profiler.ProfilerRecordStream;
import com.sun.jme.services.profiler.stubs.ProfilerRecordStreamStub;

public final class ProfilerObserverSkeleton extends BasicObjectSkeleton {
    
    protected ProfilerObserver getLocalObject() {
	return (ProfilerObserver)localObject;
    }
    
    public void processNextCommand(
	int callId)
	    throws CommException
    {
	commandInputStream.beginRecvCommand(callId);
	
	int methodId = commandInputStream.recvInt();
	switch (methodId) {
	case 0:
	    int dataReportId = commandInputStream.recvInt();
	    // The stream argument is a ProfilerRecordStreamStub obtained through the stub registry, so
	    // the observer reads records back across the connection rather than from a local copy.
	    ProfilerRecordStream dataRecordStream = (ProfilerRecordStream)stubRegistry.getOrRegisterObjectStub(commandInputStream.recvInt(), ProfilerRecordStreamStub.class);
	    commandInputStream.endRecvCommand(callId);
	    
	    try {
		getLocalObject().processProfileData(dataReportId, dataRecordStream);
		responseOutputStream.beginSendResponse(callId);
		sendNoExceptionResponse();
		responseOutputStream.endSendResponse(callId);
	    }
	    catch (Exception e) {
		int exceptionId = getRemoteExceptionId(e);
		responseOutputStream.beginSendResponse(callId);
		sendExceptionResponse(exceptionId, e);
		responseOutputStream.endSendResponse(callId);
	    }
	    break;
	default:
	    break;
	}
    }
}
