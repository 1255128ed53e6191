package devicevm;

import com.sun.jme.toolkit.vm.ProcessLauncher;
import com.sun.kvem.midp.io.j2se.wma.client.WmaClient;
import com.sun.kvem.midp.io.j2se.wma.common.DatagramRecord;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.log4j.Logger;

/**
 * Stand-in (stubs/) for the link between the device's VM and the device's WMA client: it tells
 * the VM stand-in (-wmaport P) a loopback UDP port, and hands every message record the VM sends
 * there to the WMA client, which sends it to the WMA server.
 */
public class VmWma implements Runnable {
    private static final Logger LOGGER = Logger.getLogger(VmWma.class);
    private WmaClient client;
    private ProcessLauncher launcher;
    private DatagramSocket socket;

    public void setClient(WmaClient client) {
        this.client = client;
    }

    public void setLauncher(ProcessLauncher launcher) {
        this.launcher = launcher;
    }

    public void start() throws IOException {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        launcher.appendArgument("-wmaport");
        launcher.appendArgument(String.valueOf(socket.getLocalPort()));
        Thread thread = new Thread(this, "VM WMA link");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        socket.close();
    }

    public void run() {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                DatagramRecord record = new DatagramRecord();
                record.parseData(packet.getData(), packet.getLength());
                client.send(record);
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    LOGGER.error("Cannot send the VM's message", e);
                }
            }
        }
    }
}
