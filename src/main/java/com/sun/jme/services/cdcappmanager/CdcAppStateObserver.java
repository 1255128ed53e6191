/*
 * Defines two event callbacks, one taking a string and one a byte buffer with a length; either may
 * throw CommException.
 */
package com.sun.jme.services.cdcappmanager;

import com.sun.jme.remoting.CommException;

public interface CdcAppStateObserver
{
  public void handleCdcAppEvent( String event ) throws CommException;

  public void handleAmsEvent( byte[] data, int len ) throws CommException;
}
