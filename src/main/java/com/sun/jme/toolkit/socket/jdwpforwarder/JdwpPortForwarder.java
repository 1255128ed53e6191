package com.sun.jme.toolkit.socket.jdwpforwarder;

import com.sun.jme.toolkit.socket.portforwarder.PortForwarder;
import com.sun.jme.toolkit.socket.portforwarder.PortForwarderImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * A port forwarder that forwards a specific port, filtering the traffic
 * through the JDWP filter.
 *
 */
public final class JdwpPortForwarder implements PortForwarder {
  /**
   * Every method delegates to this wrapped forwarder, so start, stop and port lookup behave
   * exactly as in PortForwarderImpl.
   */
  private final PortForwarder innerForwarder;

  /**
   * Constructs a JDWP port forwarder instance.
   *
   * @param s server socket
   * @param remoteServer address of the remote server
   * @param remotePort port of the remote server
   */
  public JdwpPortForwarder(ServerSocket s, InetAddress remoteServer,
      int remotePort)
  {
    // The JDWP filter factory passed here is what routes forwarded traffic through the JDWP
    // filter.
    this.innerForwarder =
        new PortForwarderImpl(s, remoteServer, remotePort,
            JdwpFilterFactory.getInstance(), null, false);
  }

  public void start() throws IOException {
    innerForwarder.start();
  }

  public void stop() {
    innerForwarder.stop();
  }

  public int getLocalPort() {
    return innerForwarder.getLocalPort();
  }
}
