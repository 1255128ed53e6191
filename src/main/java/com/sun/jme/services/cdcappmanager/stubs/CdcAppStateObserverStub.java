/*
 * Forwards observer callbacks to a remote CdcAppStateObserver over the command stream. Id 0 sends
 * a byte array then an integer length; id 1 sends a string. Both read the response, close it, then
 * rethrow any exception the remote side reports.
 */
package com.sun.jme.services.cdcappmanager.stubs;

import com.sun.jme.remoting.BasicObjectStub;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.cdcappmanager.CdcAppStateObserver;

public final class CdcAppStateObserverStub extends BasicObjectStub implements CdcAppStateObserver
{
  public void handleAmsEvent( byte data[], int len )
         throws CommException
  {
    final int sessionId = commandOutputStream.beginSendCommand( objectId );
    commandOutputStream.sendInt( 0 );
    // Null is sent as length -1; otherwise the length then each byte, so {7,8} goes out as 2, 7,
    // 8.
    if( data == null )
    {
      commandOutputStream.sendInt( -1 );
    }
    else
    {
      commandOutputStream.sendInt( data.length );
      for( int i0 = 0; i0 < data.length; i0++ )
      {
        commandOutputStream.sendByte( data[ i0 ] );
      }
    }
    // len is sent as given, independent of data.length.
    commandOutputStream.sendInt( len );
    commandOutputStream.endSendCommand( sessionId );
    responseInputStream.beginRecvResponse( sessionId );
    final Exception remoteException = recvExceptionResponse();
    try
    {
      if( remoteException != null )
      {
        responseInputStream.endRecvResponse( sessionId );
        throw remoteException;
      }
      responseInputStream.endRecvResponse( sessionId );
    }
    catch( CommException e )
    {
      throw e;
    }
    catch( RuntimeException e )
    {
      throw e;
    }
    catch( Exception e )
    {
      // Checked exceptions outside the throws clause become IllegalStateException.
      throw new IllegalStateException();
    }
  }

  public void handleCdcAppEvent( String tag )
         throws CommException
  {
    final int sessionId = commandOutputStream.beginSendCommand( objectId );
    // Id 1 selects handleCdcAppEvent in CdcAppStateObserverSkeleton.
    commandOutputStream.sendInt( 1 );
    commandOutputStream.sendString( tag );
    commandOutputStream.endSendCommand( sessionId );
    responseInputStream.beginRecvResponse( sessionId );
    final Exception remoteException = recvExceptionResponse();
    try
    {
      if( remoteException != null )
      {
        responseInputStream.endRecvResponse( sessionId );
        throw remoteException;
      }
      responseInputStream.endRecvResponse( sessionId );
    }
    catch( CommException e )
    {
      throw e;
    }
    catch( RuntimeException e )
    {
      throw e;
    }
    catch( Exception e )
    {
      throw new IllegalStateException();
    }
  }
}
