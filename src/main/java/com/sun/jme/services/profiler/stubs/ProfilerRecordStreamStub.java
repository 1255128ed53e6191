package com.sun.jme.services.profiler.stubs;

import com.sun.jme.remoting.BasicObjectStub;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.profiler.ProfilerRecord;
import com.sun.jme.services.profiler.ProfilerRecordBuffer;
import com.sun.jme.services.profiler.ProfilerRecordStream;

public final class ProfilerRecordStreamStub extends BasicObjectStub
    implements ProfilerRecordStream {

  @Override
  public void close(
  ) throws CommException {
    /* send command */
    int callTag;
    // Selectors 0, 1 and 2 stand for close, getNextRecord and getNextRecords and must stay in step
    // with the skeleton's dispatch.
    callTag = commandOutputStream.beginSendCommand(objectId);
    commandOutputStream.sendInt(0);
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
        // Only CommException and unchecked exceptions can leave this method, so any other remote
        // exception is turned into IllegalStateException.
        throw new IllegalStateException();
      }
    }
    responseInputStream.endRecvResponse(callTag);
  }

  @Override
  public ProfilerRecord getNextRecord(
  ) throws CommException {
    /* send command */
    int callTag;
    callTag = commandOutputStream.beginSendCommand(objectId);
    commandOutputStream.sendInt(1);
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

    /* receive and return the response value */
    ProfilerRecord value = null;
    // The record body follows the exception marker and its presence flag, so it is read only once
    // no exception was reported, and before the response is ended; null ends the stream.
    if (responseInputStream.recvBoolean()) {
      value = new ProfilerRecord();
      value.recvObject(responseInputStream);
    }
    responseInputStream.endRecvResponse(callTag);
    return value;
  }

  @Override
  public void getNextRecords(
    ProfilerRecordBuffer recordBuffer
  ) throws CommException {
    /* send command */
    int callTag;
    callTag = commandOutputStream.beginSendCommand(objectId);
    commandOutputStream.sendInt(2);
    // The buffer goes out as input and is then filled in place from the response, so the caller's
    // own instance holds the records; the in and out field order must mirror the skeleton.
    recordBuffer.sendObjectIn(commandOutputStream);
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

    /* receive the filled buffer contents */
    recordBuffer.recvObjectOut(responseInputStream);
    responseInputStream.endRecvResponse(callTag);
  }

}
