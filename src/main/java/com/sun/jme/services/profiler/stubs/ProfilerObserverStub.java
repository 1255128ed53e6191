/*
 * Forwards processProfileData to a remote ProfilerObserver. It writes one command carrying a
 * method selector, the profiler number and an id for the record stream, then reads the response
 * for that call tag and rethrows any exception the response reports. The record stream is sent as
 * an int id from the skeleton registry, registered with ProfilerRecordStreamSkeleton, rather than
 * as record data.
 */
package com.sun.jme.services.profiler.stubs;

import com.sun.jme.remoting.BasicObjectStub;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.profiler.ProfilerObserver;
import com.sun.jme.services.profiler.ProfilerRecordStream;
import com.sun.jme.services.profiler.skeletons.ProfilerRecordStreamSkeleton;

public final class ProfilerObserverStub extends BasicObjectStub
    implements ProfilerObserver {

  @Override
  public void processProfileData(
    int profilerNumber,
    ProfilerRecordStream records
  ) throws CommException {
    /* send command */
    int callTag;
    callTag = commandOutputStream.beginSendCommand(objectId);
    // Selector 0 picks processProfileData, the only method this stub sends.
    commandOutputStream.sendInt(0);
    commandOutputStream.sendInt(profilerNumber);
    int objId;
    objId = skeletonRegistry.getOrRegisterObjectSkeleton(records,
        ProfilerRecordStreamSkeleton.class);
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
        // Only CommException is declared, so any other checked exception cannot be rethrown and is
        // replaced here.
        throw new IllegalStateException();
      }
    }
    responseInputStream.endRecvResponse(callTag);
  }

}
