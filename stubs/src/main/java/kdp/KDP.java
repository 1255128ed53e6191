/*
 * Stand-in for the KVM debug proxy (the original cannot be had): it stands between a debugger and
 * the VM's debug port. The VM stand-in has no debugger protocol of its own, so this proxy only
 * relays: it accepts the debugger on the JDWP port and connects it to the VM's KDWP port.
 */
package kdp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class KDP {
    private String kvmHost;
    private int jdwpPort = -1;
    private int kdwpPort = -1;
    private String workdir;
    private ServerSocket server;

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
        server = new ServerSocket(jdwpPort);
        Thread acceptor = new Thread("KDP") {
            @Override
            public void run() {
                try {
                    Socket debugger = server.accept();
                    Socket vm = new Socket(kvmHost, kdwpPort);
                    relay(debugger.getInputStream(), vm.getOutputStream());
                    relay(vm.getInputStream(), debugger.getOutputStream());
                } catch (IOException e) {
                    // stopped, or the VM does not answer
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        if (server != null) {
            server.close();
        }
    }

    private static void relay(final InputStream in, final OutputStream out) {
        Thread thread = new Thread("KDP relay") {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    for (int n; (n = in.read(buffer)) >= 0;) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                    out.close();
                } catch (IOException e) {
                    // one side ended
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }
}
