/*
 * Reads one observer callback from the command stream, decodes its arguments, invokes the local
 * CdcAppStateObserver and writes a reply. Method id 0 carries a byte array and an integer length
 * for handleAmsEvent; id 1 carries a string for handleCdcAppEvent, matching
 * CdcAppStateObserverStub. The command is read and closed before the delegate runs; CommException
 * propagates, while other exceptions go back as exception responses.
 */
package com.sun.jme.services.cdcappmanager.skeletons;

import java.io.ByteArrayOutputStream;

import com.sun.jme.remoting.BasicObjectSkeleton;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.cdcappmanager.CdcAppStateObserver;

public final class CdcAppStateObserverSkeleton extends BasicObjectSkeleton
{
  /**
   * The bound object must implement CdcAppStateObserver or this cast fails.
   */
  protected CdcAppStateObserver getDelegateObject()
  {
    return ( CdcAppStateObserver ) localObject;
  }

  public void processNextCommand( final int sessionId )
         throws CommException
  {
    commandInputStream.beginRecvCommand( sessionId );
    final int methodId = commandInputStream.recvInt();
    switch( methodId )
    {
      case 0:
        final byte data[];
        final int data_len = commandInputStream.recvInt();
        // A length of -1 encodes null; any other negative length throws before any byte is read.
        if( data_len == -1 )
        {
          data = null;
        }
        else
        {
          if( data_len < 0 )
          {
            throw new IllegalArgumentException( "Invalid array length: " + data_len );
          }
          // Bytes are read one at a time and collected; a length of 3 reads three bytes into a
          // 3-element array.
          final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          for( int i0 = 0; i0 < data_len; i0++ )
          {
            bytes.write( commandInputStream.recvByte() );
          }
          data = bytes.toByteArray();
        }
        // len is read separately and passed on unchanged; nothing here compares it with the array
        // length.
        final int len = commandInputStream.recvInt();
        commandInputStream.endRecvCommand( sessionId );
        try
        {
          getDelegateObject().handleAmsEvent( data, len );
          responseOutputStream.beginSendResponse( sessionId );
          sendNoExceptionResponse();
          responseOutputStream.endSendResponse( sessionId );
        }
        catch( CommException e )
        {
          throw e;
        }
        catch( Exception e )
        {
          final int exceptionClassId = getRemoteExceptionId( e );
          responseOutputStream.beginSendResponse( sessionId );
          sendExceptionResponse( exceptionClassId, e );
          responseOutputStream.endSendResponse( sessionId );
        }
      break;

      case 1:
        String tag;
        tag = commandInputStream.recvString();
        commandInputStream.endRecvCommand( sessionId );
        try
        {
          getDelegateObject().handleCdcAppEvent( tag );
          responseOutputStream.beginSendResponse( sessionId );
          sendNoExceptionResponse();
          responseOutputStream.endSendResponse( sessionId );
        }
        catch( CommException e )
        {
          throw e;
        }
        catch( Exception e )
        {
          final int exceptionClassId = getRemoteExceptionId( e );
          responseOutputStream.beginSendResponse( sessionId );
          sendExceptionResponse( exceptionClassId, e );
          responseOutputStream.endSendResponse( sessionId );
        }
      break;

      // Any other method id sends no response.
      default:
    }
  }
}
