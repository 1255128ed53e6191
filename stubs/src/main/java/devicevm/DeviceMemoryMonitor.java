package devicevm;

import com.sun.jme.remoting.CommException;
import com.sun.jme.services.memorymonitor.MemoryMonitorDataListener;
import com.sun.jme.services.memorymonitor.MemoryMonitorService;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in (stubs/): the memory monitor of the device VM stand-in. While it monitors, the
 * listener gets the VM's heap ('h' record) when monitoring starts, an allocation ('a') of the
 * MIDlet class when an application starts and a free ('f') when it stops, in the binary record
 * format of the memory monitor (little-endian ints, names ended by 0).
 */
public class DeviceMemoryMonitor implements MemoryMonitorService {
    private MemoryMonitorDataListener listener;
    private boolean monitoring;

    public synchronized void setDataListener(MemoryMonitorDataListener listener) {
        this.listener = listener;
    }

    public synchronized void startMonitor() {
        monitoring = true;
        Runtime runtime = Runtime.getRuntime();
        send(record('h', 0, (int) Math.min(Integer.MAX_VALUE, runtime.totalMemory()), null));
    }

    public synchronized void stopMonitor() {
        monitoring = false;
    }

    synchronized void allocated(int appId, String className) {
        send(record('a', address(appId), -1, className));
    }

    synchronized void freed(int appId, String className) {
        send(record('f', address(appId), -1, null));
    }

    /** Each application gets an address of its own. */
    private static int address(int appId) {
        return 0x1000 * appId;
    }

    private void send(byte[] data) {
        if (monitoring && listener != null) {
            try {
                listener.processMemoryMonitorData(data);
            } catch (CommException e) {
                listener = null;
            }
        }
    }

    private static byte[] record(char ident, int first, int second, String name) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(ident);
        writeInt(bytes, first);
        if (second != -1) {
            writeInt(bytes, second);
        }
        if (name != null) {
            for (char c : name.toCharArray()) {
                bytes.write(c);
            }
            bytes.write(0);
        }
        return bytes.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream bytes, int value) {
        for (int i = 0; i < 4; i++) {
            bytes.write(value >> (8 * i));
        }
    }
}
