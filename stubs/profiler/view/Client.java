package view;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Stand-in (stubs/, built into target/memprof/profiler.jar) for the memory profiler, which cannot
 * be had. It connects to the runtime at -host/-port, tries the JDWP handshake, reports what it
 * reached, and exits when the runtime closes the connection.
 */
public class Client {
    private static final String HANDSHAKE = "JDWP-Handshake";

    public static void main(String[] args) {
        String host = "localhost";
        int port = -1;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-host")) {
                host = args[i + 1];
            } else if (args[i].equals("-port")) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        final Socket socket;
        try {
            socket = new Socket(host, port);
            socket.getOutputStream().write(HANDSHAKE.getBytes("US-ASCII"));
            socket.getOutputStream().flush();
            socket.setSoTimeout(5000);
            byte[] answer = new byte[HANDSHAKE.length()];
            int read = 0;
            InputStream in = socket.getInputStream();
            for (int n; read < answer.length && (n = in.read(answer, read, answer.length - read)) != -1;) {
                read += n;
            }
            boolean jdwp = HANDSHAKE.equals(new String(answer, 0, read, "US-ASCII"));
            System.out.println("Profiler reached " + host + ":" + port
                    + (jdwp ? ", a JDWP runtime" : ", which gave no JDWP handshake"));
            socket.setSoTimeout(0);
        } catch (IOException e) {
            System.out.println("Profiler cannot reach " + host + ":" + port + ": " + e.getMessage());
            System.exit(1);
            return;
        }
        new Thread("profiler session") {
            public void run() {
                try {
                    while (socket.getInputStream().read() != -1) {
                        // the session lasts as long as the connection
                    }
                } catch (IOException e) {
                    // connection lost
                }
                System.out.println("Profiler: connection closed");
                System.exit(0);
            }
        }.start();
    }
}
