/*
 * Client-side proxy for CdcAppManagerService: each method writes a method id and its arguments to
 * the command stream, then reads the response on the same session. Ids 0, 1 and 2 must stay in
 * step with the switch in CdcAppManagerServiceSkeleton. Observers are not sent as objects; each is
 * registered locally under a CdcAppStateObserverSkeleton and only its integer id goes out, so the
 * remote side can call back into it. A response starts with an exception marker; a reported
 * exception is rethrown, otherwise any result follows.
 */
package com.sun.jme.services.cdcappmanager.stubs;

import com.sun.jme.remoting.BasicObjectStub;
import com.sun.jme.remoting.CommException;
import com.sun.jme.remoting.ObjectSkeleton;
import com.sun.jme.services.cdcappmanager.CdcAppManagerService;
import com.sun.jme.services.cdcappmanager.CdcAppStateObserver;

public final class CdcAppManagerServiceStub extends BasicObjectStub implements CdcAppManagerService
{
  public void addCdcAppStateObserver( CdcAppStateObserver observer )
         throws CommException
  {
    // The session id ties this command to its response; each path closes the response with
    // endRecvResponse.
    final int sessionId = commandOutputStream.beginSendCommand( objectId );
    commandOutputStream.sendInt( 0 );
    // The registry maps the local observer to an id; the skeleton class is loaded by name on first
    // use and cached in a static field.
    final int observerSkeleton = skeletonRegistry.getOrRegisterObjectSkeleton( observer, cdcAppStateObserverSkeletonClass == null ? cdcAppStateObserverSkeletonClass =
      classForName( "com.sun.jme.services.cdcappmanager.skeletons.CdcAppStateObserverSkeleton" ) : cdcAppStateObserverSkeletonClass );
    commandOutputStream.sendInt( observerSkeleton );
    commandOutputStream.endSendCommand( sessionId );
    responseInputStream.beginRecvResponse( sessionId );
    // Returns the exception the remote side reported, or null when the call succeeded.
    final Exception remoteException = recvExceptionResponse();
    try
    {
      if( remoteException != null )
      {
        // The response is closed before throwing, so the session ends the same way on both paths.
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
      // Unchecked remote exceptions reach the caller unchanged.
      throw e;
    }
    catch( Exception e )
    {
      // Checked exceptions other than CommException cannot pass this method's throws clause, so
      // they are replaced by IllegalStateException.
      throw new IllegalStateException();
    }
  }

  static Class cdcAppStateObserverSkeletonClass;

  public void removeCdcAppStateObserver( CdcAppStateObserver observer )
         throws CommException
  {
    final int sessionId = commandOutputStream.beginSendCommand( objectId );
    commandOutputStream.sendInt( 1 );
    // Uses the same registry call as add, so the id sent is whatever the registry holds for this
    // observer.
    final int observerSkeleton = skeletonRegistry.getOrRegisterObjectSkeleton( observer, cdcAppStateObserverSkeletonClass == null ? cdcAppStateObserverSkeletonClass =
      classForName( "com.sun.jme.services.cdcappmanager.skeletons.CdcAppStateObserverSkeleton" ) : cdcAppStateObserverSkeletonClass );
    commandOutputStream.sendInt( observerSkeleton );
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

  public int startCdcApplication( String cennb, String parms[], String envp[] )
         throws CommException
  {
    final int sessionId = commandOutputStream.beginSendCommand( objectId );
    commandOutputStream.sendInt( 2 );
    commandOutputStream.sendString( cennb );
    // Arrays go as a length followed by each element, with -1 for null; {"x"} is sent as 1 then
    // "x".
    if( parms == null )
    {
      commandOutputStream.sendInt( -1 );
    }
    else
    {
      commandOutputStream.sendInt( parms.length );
      for( int i0 = 0; i0 < parms.length; i0++ )
      {
        commandOutputStream.sendString( parms[ i0 ] );
      }
    }
    if( envp == null )
    {
      commandOutputStream.sendInt( -1 );
    }
    else
    {
      commandOutputStream.sendInt( envp.length );
      for( int i0 = 0; i0 < envp.length; i0++ )
      {
        commandOutputStream.sendString( envp[ i0 ] );
      }
    }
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
      final int retval;
      // The result follows the no-exception marker and must be read before the response is closed.
      retval = responseInputStream.recvInt();
      responseInputStream.endRecvResponse( sessionId );
      return retval;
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

  /**
   * By-name class loader: a missing class surfaces as NoClassDefFoundError with the cause
   * attached.
   */
  static Class classForName( final String name )
  {
    try
    {
      return Class.forName( name );
    }
    catch( final ClassNotFoundException e )
    {
      throw ( NoClassDefFoundError ) new NoClassDefFoundError().initCause( e );
    }
  }
}
