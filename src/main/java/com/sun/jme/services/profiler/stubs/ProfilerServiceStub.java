/*
 * Forwards addProfilerObserver and removeProfilerObserver to a remote ProfilerService. Each call
 * writes a command with a method selector and the observer's id from the skeleton registry,
 * registered with ProfilerObserverSkeleton. It then waits for the response with the same call tag
 * and rethrows any exception that response reports. Neither call returns a value, so only the
 * exception part of the response is read.
 */
package com.sun.jme.services.profiler.stubs;

import com.sun.jme.remoting.BasicObjectStub;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.profiler.ProfilerObserver;
import com.sun.jme.services.profiler.ProfilerService;
import com.sun.jme.services.profiler.skeletons.ProfilerObserverSkeleton;

public final class ProfilerServiceStub extends BasicObjectStub
    implements ProfilerService {

  @Override
  public void addProfilerObserver(
    ProfilerObserver observer
  ) throws CommException {
    /* send command */
    int callTag;
    callTag = commandOutputStream.beginSendCommand(objectId);
    // Selector 0 is addProfilerObserver and 1 is removeProfilerObserver, and the receiving side
    // must use the same numbering.
    commandOutputStream.sendInt(0);
    int objId;
    // The observer is sent as an int id, so the remote side refers to the local observer by that
    // id instead of receiving its data.
    objId = skeletonRegistry.getOrRegisterObjectSkeleton(observer,
        ProfilerObserverSkeleton.class);
    commandOutputStream.sendInt(objId);
    commandOutputStream.endSendCommand(callTag);

    /* receive response for exceptions */
    responseInputStream.beginRecvResponse(callTag);
    Exception exception = recvExceptionResponse();
    if (exception != null) {
      // The response is ended before throwing, so this call tag's response is closed on the error
      // path as well as on success.
      responseInputStream.endRecvResponse(callTag);
      if (exception instanceof CommException) {
        throw (CommException)exception;
      } else if (exception instanceof RuntimeException) {
        throw (RuntimeException)exception;
      } else { // some non-runtime exception that shouldn't have occurred
        throw new IllegalStateException();
      }
    }
    responseInputStream.endRecvResponse(callTag);
  }

  @Override
  public void removeProfilerObserver(
    ProfilerObserver observer
  ) throws CommException {
    /* send command */
    int callTag;
    callTag = commandOutputStream.beginSendCommand(objectId);
    commandOutputStream.sendInt(1);
    int objId;
    // Removal only matches the earlier add if the registry yields the same id for this observer as
    // it did in addProfilerObserver.
    objId = skeletonRegistry.getOrRegisterObjectSkeleton(observer,
        ProfilerObserverSkeleton.class);
    commandOutputStream.sendInt(objId);
    commandOutputStream.endSendCommand(callTag);

    /* receive response for exceptions */
    responseInputStream.beginRecvResponse(callTag);
    Exception exception = recvExceptionResponse();
    if (exception != null) {
      responseInputStream.endRecvResponse(callTag);
      if (exception instanceof CommException) {
        throw (CommException)exception;
      } else if (exception instanceof RuntimeException) {
        throw (RuntimeException)exception;
      } else { // some non-runtime exception that shouldn't have occurred
        throw new IllegalStateException();
      }
    }
    responseInputStream.endRecvResponse(callTag);
  }

}
