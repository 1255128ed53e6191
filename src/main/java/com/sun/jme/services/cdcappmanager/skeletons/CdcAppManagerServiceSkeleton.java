/*
 * Reads one remote call for a CdcAppManagerService from the command stream, decodes its arguments,
 * invokes the local service and writes the reply. Each call starts with an integer method id: 0
 * adds an observer, 1 removes one and 2 starts an application, matching the ids
 * CdcAppManagerServiceStub sends. Observer arguments arrive as integer ids and are turned into
 * CdcAppStateObserverStub proxies, which forward calls back to the sender. In each known case the
 * command is fully read and closed before the delegate runs. The reply is then a no-exception
 * marker plus any result, or an exception response.
 */
package com.sun.jme.services.cdcappmanager.skeletons;

import java.util.ArrayList;

import com.sun.jme.remoting.BasicObjectSkeleton;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.cdcappmanager.CdcAppManagerService;
import com.sun.jme.services.cdcappmanager.CdcAppStateObserver;
import com.sun.jme.services.cdcappmanager.stubs.CdcAppStateObserverStub;

public final class CdcAppManagerServiceSkeleton extends BasicObjectSkeleton
{
  /**
   * Casts the inherited localObject, so the skeleton must be bound to a CdcAppManagerService or
   * this throws ClassCastException.
   */
  protected CdcAppManagerService getDelegateObject()
  {
    return ( CdcAppManagerService ) localObject;
  }

  public void processNextCommand( final int sessionId )
         throws CommException
  {
    // Opens the session before any read; each case calls endRecvCommand only after reading all its
    // arguments in the order the stub wrote them.
    commandInputStream.beginRecvCommand( sessionId );
    final int methodId = commandInputStream.recvInt();
    switch( methodId )
    {
      case 0:
        // The integer is the sender's skeleton id for the observer; the registry returns the stub
        // mapped to that id or registers one of the stub class, which is loaded by name on first
        // use and then cached.
        CdcAppStateObserver new_observer =
               ( CdcAppStateObserverStub ) stubRegistry.getOrRegisterObjectStub
               ( commandInputStream.recvInt(), cdcAppStateObserverStubClass == null ? cdcAppStateObserverStubClass =
               classForName( "com.sun.jme.services.cdcappmanager.stubs.CdcAppStateObserverStub" ) : cdcAppStateObserverStubClass );
        // Input is closed before the delegate runs, so the command is fully consumed even if the
        // delegate throws.
        commandInputStream.endRecvCommand( sessionId );
        try
        {
          getDelegateObject().addCdcAppStateObserver( new_observer );
          responseOutputStream.beginSendResponse( sessionId );
          sendNoExceptionResponse();
          responseOutputStream.endSendResponse( sessionId );
        }
        catch( CommException e )
        {
          // Transport failures propagate to the caller of processNextCommand instead of being sent
          // back as a response.
          throw e;
        }
        catch( Exception e )
        {
          // Any other exception is mapped to a class id and sent back, so the stub can rethrow it
          // on the calling side.
          final int exceptionClassId = getRemoteExceptionId( e );
          responseOutputStream.beginSendResponse( sessionId );
          sendExceptionResponse( exceptionClassId, e );
          responseOutputStream.endSendResponse( sessionId );
        }
      break;

      case 1:
        // Resolves the id through the same registry call as case 0, so removal receives the stub
        // the registry holds for that id.
        CdcAppStateObserver old_observer =
               ( CdcAppStateObserverStub ) stubRegistry.getOrRegisterObjectStub
               ( commandInputStream.recvInt(), cdcAppStateObserverStubClass == null ? cdcAppStateObserverStubClass =
               classForName( "com.sun.jme.services.cdcappmanager.stubs.CdcAppStateObserverStub" ) : cdcAppStateObserverStubClass );
        commandInputStream.endRecvCommand( sessionId );
        try
        {
          getDelegateObject().removeCdcAppStateObserver( old_observer );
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

      case 2:
        String cennb;
        cennb = commandInputStream.recvString();
        String parms[];
        // A length of -1 encodes a null array; for example 2 followed by "a" and "b" decodes to a
        // two-element array {"a","b"}.
        final int parms_len = commandInputStream.recvInt();
        if( parms_len == -1 )
        {
          parms = null;
        }
        else
        {
          parms = recvStrings( parms_len );
        }
        String envp[];
        final int envp_len = commandInputStream.recvInt();
        if( envp_len == -1 )
        {
          envp = null;
        }
        else
        {
          envp = recvStrings( envp_len );
        }
        commandInputStream.endRecvCommand( sessionId );
        try
        {
          int retval;
          retval = getDelegateObject().startCdcApplication( cennb, parms, envp );
          responseOutputStream.beginSendResponse( sessionId );
          sendNoExceptionResponse();
          // The result is written after the no-exception marker, which is where the stub reads it.
          responseOutputStream.sendInt( retval );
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

      // Any other method id reads nothing more and sends no response.
      default:
    }
  }

  /**
   * Reads count strings in order; callers handle -1 before calling, any other negative count
   * throws, and 0 yields an empty array.
   */
  private String[] recvStrings( final int count )
         throws CommException
  {
    if( count < 0 )
    {
      throw new IllegalArgumentException( "Invalid array length: " + count );
    }
    final ArrayList items = new ArrayList();
    for( int i0 = 0; i0 < count; i0++ )
    {
      items.add( commandInputStream.recvString() );
    }
    return ( String[] ) items.toArray( new String[ items.size() ] );
  }

  /**
   * Stub class loaded on first lookup and shared by every instance through this static field.
   */
  static Class cdcAppStateObserverStubClass;

  /**
   * Turns ClassNotFoundException into the unchecked NoClassDefFoundError with the original as its
   * cause, so the lookup can sit inside an argument expression.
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
