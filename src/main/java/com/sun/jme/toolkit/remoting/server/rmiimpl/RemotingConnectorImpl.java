/*
 * Starts and stops a JMX connector server over RMI that exposes the MBean server held by an
 * ObjectServerImpl. The setters record the registry host and port, an optional name and optional
 * socket factories, and must all be called before start. start builds the service URL from them,
 * passes any socket factories in the environment map and starts the connector; stop shuts it down.
 */
package com.sun.jme.toolkit.remoting.server.rmiimpl;

import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

/**
 * The remoting connector starts a JMX connector server over RMI that
 * exposes the MBean server of the ObjectServerImpl, so that the remote
 * objects registered there can be reached by clients.
 */
public class RemotingConnectorImpl
{
	private int rmiRegistryPort;
  private String rmiRegistryHost;
  private String name;

  private RMIServerSocketFactory serverSocketFactory;
  private RMIClientSocketFactory clientSocketFactory;

	private transient JMXConnectorServer connectorServer;
  private transient ObjectServerImpl objectServerImpl;

  private static final Logger LOGGER = Logger.getLogger(RemotingConnectorImpl.class);

  public RemotingConnectorImpl()
  {
  }

  public void setRmiRegistryPort(int rmiRegistryPort)
  {
    this.rmiRegistryPort = rmiRegistryPort;
  }

  public void setRmiRegistryHost(String rmiRegistryHost)
  {
    this.rmiRegistryHost = rmiRegistryHost;
  }

  /**
   * Copies the host string and the port from the provider's socket address into the two fields
   * that jmxServiceUrl reads.
   */
  public void setRmiRegistryAddress(com.sun.jme.toolkit.util.net.SocketAddressProvider rmiRegistryAddress)
  {
    setRmiRegistryHost(rmiRegistryAddress.getSocketAddress().getHostString());
    setRmiRegistryPort(rmiRegistryAddress.getSocketAddress().getPort());
  }

  public void setObjectServerImpl(ObjectServerImpl objectServerImpl)
  {
    this.objectServerImpl = objectServerImpl;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setServerSocketFactory(RMIServerSocketFactory serverSocketFactory)
  {
    this.serverSocketFactory = serverSocketFactory;
  }

  public void setClientSocketFactory(RMIClientSocketFactory clientSocketFactory)
  {
    this.clientSocketFactory = clientSocketFactory;
  }

  public void start()
    throws Exception
  {
    JMXServiceURL jsu = new JMXServiceURL(jmxServiceUrl());
    // Only non-null factories are put in the map, so a factory left unset keeps the connector's
    // default sockets.
    Map map = new HashMap();
    if (clientSocketFactory != null) {
      map.put("jmx.remote.rmi.client.socket.factory", clientSocketFactory);
    }
    if (serverSocketFactory != null) {
      map.put("jmx.remote.rmi.server.socket.factory", serverSocketFactory);
    }

    LOGGER.info("Starting JMX connector on " + jsu);
    // The connector serves objectServerImpl's mBeanServer, so setObjectServerImpl must have been
    // called before start.
    this.connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(
        jsu, map, objectServerImpl.mBeanServer);
    this.connectorServer.start();
  }

  public void stop()
    throws Exception
  {
    // Needs a prior start; clearing the field afterwards lets start create a fresh connector.
    this.connectorServer.stop();
    this.connectorServer = null;
  }

  private String jmxServiceUrl()
  {
    return "service:jmx:rmi:///jndi/rmi://" + rmiRegistryHost + ":" + rmiRegistryPort +  "/" +
        (name != null ? name : objectServerImpl.getName());
  }
}
