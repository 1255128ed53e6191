/*
 * Serves remote calls on a local ProfilerRecordStream, chosen by method id: 0 closes it, 1 returns
 * one record, and 2 fills a batch buffer. Each case reads all of its arguments and ends the
 * command before calling the local object. It then writes either a no-exception response followed
 * by any results, or an exception response.
 */
package com.sun.jme.services.profiler.skeletons;

import com.sun.jme.remoting.BasicObjectSkeleton;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.profiler.ProfilerRecord;
import com.sun.jme.services.profiler.ProfilerRecordBuffer;
import com.sun.jme.services.profiler.ProfilerRecordStream;

public final class ProfilerRecordStreamSkeleton extends BasicObjectSkeleton {
    
    protected ProfilerRecordStream getLocalObject() {
	return (ProfilerRecordStream)localObject;
    }
    
    public void processNextCommand(
	int callId)
	    throws CommException
    {
	commandInputStream.beginRecvCommand(callId);
	
	int methodId = commandInputStream.recvInt();
	switch (methodId) {
	case 0:
	    commandInputStream.endRecvCommand(callId);
	    try {
		getLocalObject().close();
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
	    commandInputStream.endRecvCommand(callId);
	    try {
		ProfilerRecord result = getLocalObject().getNextRecord();
		responseOutputStream.beginSendResponse(callId);
		sendNoExceptionResponse();
		// A flag tells whether a record follows; none at the end of the stream.
		responseOutputStream.sendBoolean(result != null);
		if (result != null) {
		    result.sendObject(responseOutputStream);
		}
		responseOutputStream.endSendResponse(callId);
	    }
	    catch (Exception ex0) {
		int exceptionId = getRemoteExceptionId(ex0);
		responseOutputStream.beginSendResponse(callId);
		sendExceptionResponse(exceptionId, ex0);
		responseOutputStream.endSendResponse(callId);
	    }
	    break;
	case 2:
	    // The default capacity of 1024 is replaced at once by recvObjectIn, which reads the
	    // caller's remaining space. For example, a caller holding 1000 of 1024 sends 24.
	    ProfilerRecordBuffer buffer0 = new ProfilerRecordBuffer();
	    buffer0.recvObjectIn(commandInputStream);
	    commandInputStream.endRecvCommand(callId);
	    
	    try {
		getLocalObject().getNextRecords(buffer0);
		responseOutputStream.beginSendResponse(callId);
		sendNoExceptionResponse();
		// Sends up to the received capacity, each record preceded by 1, then 0 if fewer were sent.
		// With a capacity of 24 and 24 records, no 0 follows, and the caller's recvObjectOut stops
		// because its count reaches its own size. A buffer whose source was never assigned sends
		// only the 0.
		buffer0.sendObjectOut(responseOutputStream);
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
	    // An unknown method id reads nothing further and writes no response.
	    break;
	}
    }
}
