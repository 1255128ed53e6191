package com.sun.jme.toolkit.remoting.server.rmiimpl;

import com.sun.jme.toolkit.remoting.shared.rmiimpl.CallbackServer;

/**
   MBean interface for the CallbackServer implementation class.
 */
public interface CallbackServerImplMBean 
  extends CallbackServer
{
}
