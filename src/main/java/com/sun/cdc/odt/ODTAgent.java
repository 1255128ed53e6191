package com.sun.cdc.odt;

import com.sun.jme.remoting.DefaultNamedObjectRegistry;
import com.sun.jme.remoting.Version;
import com.sun.jme.remoting.VersionProvider;
import com.sun.jme.services.productdesc.ProductDescription;
import com.sun.jme.services.productdesc.ProductDescriptor;
import com.sun.jme.services.productdesc.ProductInstanceId;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class ODTAgent implements VersionProvider {
  private static final Version ODT_VERSION = new Version("1.6");

  /** The product this agent tells the tool's device detection it is. */
  private static final ProductDescriptor PRODUCT_DESCRIPTOR = new ProductDescriptor("CDC-ODT-Agent");

  /** This agent's instance: its host and remoting port. */
  private ProductInstanceId instanceId;
  
  /** The name of the {@code System} property specifying the port number that
   * this agent should use to send notification to the client about the
   * remoting port number that the client should connect to.
   */
  private static final String NOTIFICATION_PORT_PROPERTY =
      "sdk.notification.port";
  
  /** The name of the {@code System} property specifying the port number that
   * this agent should use for the internal communication.
   */
  private static final String REMOTING_PORT_PROPERTY =
      "sdk.remoting.port";
  
  /** The default port number that this agent will use for the internal
   * communication with the client.
   */
  private static final int DEFAULT_REMOTING_PORT_NUMBER = 51234;
  
  /** The server thread for this agent. */
  private ServerThread serverThread;
  
  /**
   * Constructs an ODT agent.
   */
  private ODTAgent() {
  }
  
  /**
   * Starts an ODT agent and waits until it is stopped.
   *
   * @param args the arguments
   * @throws Exception
   */
  public static void main(final String[] args) throws Exception {
    System.out.println("Starting ODT agent...");
    
    final ODTAgent odtAgent = new ODTAgent();
    odtAgent.start();
    
    System.out.println("ODT agent started.");
    
    odtAgent.serverThread.join();
    
    System.out.println("ODT agent stopped.");
  }
  
  /**
   * Starts this agent.
   *
   * @exception Exception
   */
  public synchronized void start() throws Exception {
    // Read communication ports
    int remotingPortNumber = DEFAULT_REMOTING_PORT_NUMBER;
    
    final String remotingPortString =
        System.getProperty(REMOTING_PORT_PROPERTY);
    if (remotingPortString != null) {
      try {
        remotingPortNumber = Integer.parseInt(remotingPortString);
      } catch (NumberFormatException nfe) {
        // Ignore invalid values
      }
    }
    
    // Register remotable objects
    final DefaultNamedObjectRegistry namedObjectRegistry =
        new DefaultNamedObjectRegistry();
    
    final ServerSocket serverSocket = new ServerSocket(remotingPortNumber);
    serverThread = new ServerThread(serverSocket, namedObjectRegistry);
    instanceId = new ProductInstanceId(InetAddress.getLocalHost().getHostName() + ":" + serverSocket.getLocalPort());
    
    try {
      namedObjectRegistry.registerRemotableObject("OdtVersion",
          this,
          (versionProviderClass == null) ?
            (versionProviderClass = classForName("com.sun.jme.remoting.VersionProvider")) :
              versionProviderClass);
      namedObjectRegistry.registerRemotableObject("OdtProductDescription", new ProductDescription() {
          public ProductDescriptor getDescriptor() {
            return PRODUCT_DESCRIPTOR;
          }

          public ProductInstanceId getInstanceId() {
            return instanceId;
          }
        }, ProductDescription.class);
      namedObjectRegistry.registerRemotableObject("CdcAppManagerService",
          new CdcAppManager(serverThread),
          (cdcAppManagerServiceClass == null) ?
            (cdcAppManagerServiceClass = classForName("com.sun.jme.services.cdcappmanager.CdcAppManagerService")) :
              cdcAppManagerServiceClass);
      namedObjectRegistry.registerRemotableObject("ConnectionManager",
          new ConnectionMgrImpl(),
          (connectionManagerServiceClass == null) ?
            (connectionManagerServiceClass = classForName("com.sun.jme.services.connmanager.ConnectionManagerService")) :
              connectionManagerServiceClass);
    } catch (Exception e) {
      e.printStackTrace();
      serverSocket.close();
      throw e;
    }
    
    // Start listening for client connection requests
    serverThread.start();
    
    
    // Notify client of communication ports
    final String notificationPortString =
        System.getProperty(NOTIFICATION_PORT_PROPERTY);
    if (notificationPortString != null) {
      try {
        int notificationPortNumber = Integer.parseInt(notificationPortString);
        
        sendRemotingPortNumber(notificationPortNumber,
            serverSocket.getLocalPort());
      } catch (NumberFormatException nfe) {
        // Ignore
      }
    }
  }
  
  /**
   * Stops this agent.
   */
  public synchronized void stop() {
    serverThread.stop();
  }
  
  /**
   * {@inheritDoc}
   */
  public Version getVersion() {
    return ODT_VERSION;
  }
  
  /**
   * Sends to the client the port number that this agent will use for
   * the internal communication with the client.
   *
   * @param notificationPortNumber the port number that this agent should
   * use to send notification to the client about the remoting port number that
   * the client should connect to
   * @param remotingPortNumber the port number that this agent will use for
   * the internal communication with the client
   * @throws IOException
   */
  private static void sendRemotingPortNumber(
      final int notificationPortNumber,
      final int remotingPortNumber) throws IOException {
    final Socket notificationSocket =
        new Socket(InetAddress.getLocalHost(), notificationPortNumber);
    try {
      final DataOutputStream os =
          new DataOutputStream(notificationSocket.getOutputStream());
      try {
        os.writeInt(remotingPortNumber);
      } finally {
        os.close();
      }
    } finally {
      notificationSocket.close();
    }
  }

  static Class versionProviderClass;
  static Class cdcAppManagerServiceClass;
  static Class connectionManagerServiceClass;

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }

}
