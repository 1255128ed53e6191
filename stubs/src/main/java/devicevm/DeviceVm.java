package devicevm;

import com.sun.jme.remoting.DefaultNamedObjectRegistry;
import com.sun.jme.remoting.RemotingHandler;
import com.sun.jme.services.appmanager.AppManagerService;
import com.sun.jme.services.appmanager.AppManagerServiceException;
import com.sun.jme.services.memorymonitor.MemoryMonitorService;
import com.sun.jme.services.profiler.ProfilerService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in (stubs/) for the device's VM, which cannot be had. It serves over the socket
 * remoting what a device VM serves to the tool: the application manager ("AppManager", suites
 * kept in the folder appdb of its working directory), the memory monitor ("MemoryMonitor") and
 * the profiler ("Profiler"). Like the on-device agent it listens on -Dsdk.remoting.port (0: any
 * free port) and tells the tool its port on -Dsdk.notification.port. It ends when the tool's
 * connection closes. Of the arguments the emulator gives the VM ("--" first), it acts on
 * -Xdescriptor:JAD: it installs and runs that suite until it is stopped (exit 1 when it cannot),
 * and on -stdoutport P / -stderrport P: its output goes to the tools connected there too. It tells
 * on its output the applications it starts and stops, and echoes its input; with -wmaport P, an
 * input line may send a WMA message (VmMessages), and with -mediaport P, the lines play, stop and
 * snapshot go to its media player (VmMedia).
 */
public class DeviceVm {
    /**
     * The VM's standard input (the device window's input field) is echoed on its output.
     */
    private static void echoInput(final VmMessages messages, final int mediaPort) {
        Thread thread = new Thread("Standard input") {
            public void run() {
                java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
                try {
                    for (String line; (line = in.readLine()) != null;) {
                        System.out.println("Input: " + line);
                        if (mediaPort != 0 && line.matches("(play|stop|snapshot)\\b.*")) {
                            byte[] command = line.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                            java.net.DatagramSocket socket = new java.net.DatagramSocket();
                            socket.send(new java.net.DatagramPacket(command, command.length,
                                    InetAddress.getLoopbackAddress(), mediaPort));
                            socket.close();
                        }
                        try {
                            if (messages != null && messages.send(line)) {
                                System.out.println("Sent: " + line);
                            }
                        } catch (IOException e) {
                            System.out.println("Cannot send: " + e);
                        }
                    }
                } catch (java.io.IOException e) {
                    // the device closed the VM's input
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.getInteger("sdk.remoting.port", 0));
        DefaultNamedObjectRegistry registry = new DefaultNamedObjectRegistry();
        DeviceProfiler profiler = new DeviceProfiler();
        DeviceMemoryMonitor memoryMonitor = new DeviceMemoryMonitor();
        DeviceAppManager appManager = new DeviceAppManager(new File("appdb"), profiler, memoryMonitor);
        registry.registerRemotableObject("AppManager", appManager, AppManagerService.class);
        registry.registerRemotableObject("MemoryMonitor", memoryMonitor, MemoryMonitorService.class);
        registry.registerRemotableObject("Profiler", profiler, ProfilerService.class);
        VmMessages messages = null;
        int mediaPort = 0;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-stdoutport")) {
                System.setOut(OutputPort.open(Integer.parseInt(args[i + 1]), System.out));
            } else if (args[i].equals("-stderrport")) {
                System.setErr(OutputPort.open(Integer.parseInt(args[i + 1]), System.err));
            } else if (args[i].equals("-wmaport")) {
                messages = new VmMessages(Integer.parseInt(args[i + 1]));
            } else if (args[i].equals("-mediaport")) {
                mediaPort = Integer.parseInt(args[i + 1]);
            }
        }
        echoInput(messages, mediaPort);
        for (String arg : args) {
            if (arg.startsWith("-Xdescriptor:")) {
                String descriptor = arg.substring("-Xdescriptor:".length());
                try {
                    appManager.executeMIDletSuite(descriptor, false, null, 0);
                } catch (AppManagerServiceException e) {
                    System.err.println("Cannot install " + descriptor);
                    System.exit(1);
                }
            }
        }
        System.out.println("Device VM listening on port " + server.getLocalPort());

        Integer notificationPort = Integer.getInteger("sdk.notification.port");
        if (notificationPort != null) {
            Socket notification = new Socket(InetAddress.getLocalHost(), notificationPort);
            DataOutputStream out = new DataOutputStream(notification.getOutputStream());
            out.writeInt(server.getLocalPort());
            out.close();
            notification.close();
        }
        Socket socket = server.accept();
        server.close();
        RemotingHandler handler = RemotingHandler.createInstance(registry,
                new BufferedInputStream(socket.getInputStream()), new BufferedOutputStream(socket.getOutputStream()));
        handler.executeDispatchingLoop();
        socket.close();
        System.out.println("Device VM stopped");
        System.exit(0);
    }
}
