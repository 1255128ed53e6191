package com.sun.jme.toolkit.remoting.server.rmiimpl;

import com.sun.jme.toolkit.remoting.client.api.CallbackRegistration;
import com.sun.jme.toolkit.remoting.server.api.ObjectServer;
import com.sun.jme.toolkit.remoting.shared.rmiimpl.CallbackNotification;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.management.NotificationBroadcasterSupport;

import org.apache.log4j.Logger;

/**
   CallbackServerImpl is responsible for registering callbacks as JMX event listeners.
   An event consists of a method name and parameters. The server creates a dynamic proxy
   of the callback interface which listens to all method invocations and sends them on as JMX events.
 */
public class CallbackServerImpl extends NotificationBroadcasterSupport
    implements CallbackServerImplMBean
{
  private static Logger log = Logger.getLogger(CallbackServerImpl.class);

  private Map<Long, CallbackEntry> callbacks = new HashMap<Long, CallbackEntry>();
  private long lastId = 0;
  private ObjectServer objectServer;

  public CallbackServerImpl(ObjectServer objectServer)
  {
    log.debug("CallbackServer created");
    this.objectServer = objectServer;
  }

  /**
   Register a callback and return its id. 
   
   @param objectName  Name of the remote object to register the callback with. The
                      object must be reachable from the <code>ObjectServer</code>.
   @param interfaceClass  Callback interface implemented by the listener proxy.
   @param registration  Helper class that takes care of registering and de-registering
                        particular callbacks.
   @return  An id of the registered callback
   */
  public long registerCallback(String objectName, Class interfaceClass, CallbackRegistration registration)
      throws Exception
  {
    log.debug("Registering callback on " + objectName + " with " + interfaceClass.getSimpleName());
    // Ids start at 1: a client's entry holds 0 until its registration returns.
    long id;
    synchronized (callbacks) {
      id = ++lastId;
    }

    Object source = objectServer.findLocalObject(objectName);
    if (source == null) {
      throw new Exception("Can't find object: " + objectName);
    }
    
    Object listenerProxy = createListnerProxy(id, interfaceClass, objectName);
    registration.registerWith(listenerProxy, source);
    
    synchronized (callbacks) {
      callbacks.put(id, new CallbackEntry(id, source, listenerProxy, registration));
    }
    
    log.debug("Callback succesfully registered with id " + id + ".");
    return id;
  }

  /**
   Remove a callback registered earlier with <code>registerCallback</code>. 
   */
  public void unregisterCallback(long id)
      throws Exception
  {
    Object o = null;
    log.debug("Removing callback with id " + id);

    CallbackEntry entry;
    synchronized (callbacks) {
      entry = callbacks.remove(id);
    }
    if (entry == null) {
      log.debug("Callback " + id + " not found, nothing done.");
      return;
    }

    entry.registration.unregisterFrom(entry.listenerProxy, entry.source);
    log.debug("Callback " + id + " removed from object.");
  }

  private void sendInvocationNotification(long id, String objectName, Method method, Object[] args)
  {
    sendNotification(new CallbackNotification(
        id, this, objectName, method.getName(), method.getParameterTypes(), args));
    log.debug("sendInvocationNotification " + id + ' ' + objectName + ' ' + method.getName());
  }
  
  private Object createListnerProxy(long id, Class interfaceClass, String objectName)
  {
    Class[] interfaces = new Class[] { CallbackProxy.class, interfaceClass };
    return Proxy.newProxyInstance(
        CallbackServerImpl.class.getClassLoader(),
        interfaces,
        new CallbackInvocationHandler(id, objectName));
  }

  /**
   A dynamic proxy that implements a set of callback interfaces. Method invocations on the
   proxy are sent out through JMX event notifications by the <code>CallbackServer</code>.
   */
  public interface CallbackProxy
  {
    public long getCallbackId();
  }

  class CallbackEntry
  {
    long id;
    Object source;
    Object listenerProxy;
    CallbackRegistration registration;

    public CallbackEntry(long id, Object source, Object listenerProxy, CallbackRegistration registration)
    {
      this.id = id;
      this.source = source;
      this.listenerProxy = listenerProxy;
      this.registration = registration;
    }
  }

  class CallbackInvocationHandler
    implements InvocationHandler
  {
    private String objectName;
    private long id;

    public CallbackInvocationHandler(long id, String objectName)
    {
      this.objectName = objectName;
      this.id = id;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
      if ("equals".equals(method.getName())) {
        Object other = args[0];
        if (other != null
            && Proxy.isProxyClass(other.getClass())
            && (other instanceof CallbackProxy))
        {
          CallbackProxy callbackProxy = (CallbackProxy)other;
          return id == callbackProxy.getCallbackId();
        }
        return false;
      }
      else if ("hashCode".equals(method.getName())) {
        return (int)id;
      }
      else if ("toString".equals(method.getName())) {
        return "CallbackProxy(" + id + ")";
      }
      else if ("getCallbackId".equals(method.getName())) {
        return id;
      }

      sendInvocationNotification(id, objectName, method, args);
      return null;
    }
  }
}
