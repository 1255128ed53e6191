/*
 * Stand-in for the KVM debug proxy (the original cannot be had): it stands between a debugger and
 * the VM's debug port. The VM stand-in has no debugger protocol of its own, so this proxy only
 * relays: it accepts the debugger on the JDWP port and connects it to the VM's KDWP port.
 */
package kdp;

import com.sun.jme.toolkit.socket.portforwarder.PortForwarder;
import com.sun.jme.toolkit.socket.portforwarder.PortForwarderImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class KDP {
    private String kvmHost;
    private int jdwpPort = -1;
    private int kdwpPort = -1;
    private String workdir;
    private PortForwarder forwarder;

    public void setKvmHost(String kvmHost) {
        this.kvmHost = kvmHost;
    }

    public void setJdwpPort(int jdwpPort) {
        this.jdwpPort = jdwpPort;
    }

    public void setKdwpPort(int kdwpPort) {
        this.kdwpPort = kdwpPort;
    }

    /** The device's folder, where the proxy would keep what it learns of the classes. */
    public void setWorkdir(String workdir) {
        this.workdir = workdir;
    }

    /** Listens for the debugger once the ports are set (-XrunKDP); without them it does nothing. */
    public void start() throws IOException {
        if (jdwpPort < 0 || kdwpPort < 0) {
            return;
        }
        forwarder = new PortForwarderImpl(new ServerSocket(jdwpPort), InetAddress.getByName(kvmHost), kdwpPort, false);
        forwarder.start();
    }

    public void stop() {
        if (forwarder != null) {
            forwarder.stop();
        }
    }
}
