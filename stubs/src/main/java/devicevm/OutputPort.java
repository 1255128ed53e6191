package devicevm;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in (stubs/): an output port of the device VM (-stdoutport, -stderrport). What the VM
 * writes to the stream goes on to it as before and to every tool connected to the port.
 */
class OutputPort extends OutputStream implements Runnable {
    private final OutputStream stream;
    private final ServerSocket server;
    private final List<OutputStream> clients = new CopyOnWriteArrayList<OutputStream>();

    /**
     * Listens on the port and returns the stream to write to in place of the given one.
     */
    static PrintStream open(int port, PrintStream stream) throws IOException {
        OutputPort output = new OutputPort(stream, new ServerSocket(port));
        Thread thread = new Thread(output, "Output port " + port);
        thread.setDaemon(true);
        thread.start();
        return new PrintStream(output, true);
    }

    private OutputPort(OutputStream stream, ServerSocket server) {
        this.stream = stream;
        this.server = server;
    }

    public void run() {
        try {
            while (true) {
                Socket client = server.accept();
                clients.add(client.getOutputStream());
            }
        } catch (IOException e) {
            // the port closed
        }
    }

    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] bytes, int offset, int length) throws IOException {
        stream.write(bytes, offset, length);
        for (OutputStream client : clients) {
            try {
                client.write(bytes, offset, length);
            } catch (IOException e) {
                clients.remove(client);
            }
        }
    }

    public void flush() throws IOException {
        stream.flush();
        for (OutputStream client : clients) {
            try {
                client.flush();
            } catch (IOException e) {
                clients.remove(client);
            }
        }
    }
}
