/*
 * Tests SunSpotSensorProxy against radiograms sent over loopback UDP to the port it is told to
 * listen on. Values from the configured SPOT address reach the sensor's channels, while those from
 * another address are dropped. After stop, the reading thread, found by scanning all thread
 * stacks, must end within 5 s.
 */
package com.sun.kvem.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.kvem.sensor.impl.SunSpotSensorProxy;
import com.sun.spot.io.j2me.radiogram.Protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

/**
 * The SunSPOT accelerometer: the radiograms of its SPOT give the device its values, those of
 * another SPOT do not, and stopping ends its reading.
 */
public class SunSpotTest {

    /**
     * One datagram: the SPOT address as modified UTF-8, then three doubles, x as given, 0 and 9.8;
     * x is read back on channel 0 and 9.8 on channel 2.
     */
    private static void send(DatagramSocket socket, int port, String spot, double x) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(spot);
        out.writeDouble(x);
        out.writeDouble(0);
        out.writeDouble(9.8);
        socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), InetAddress.getLoopbackAddress(), port));
    }

    /**
     * True while any live thread has a frame whose class name contains SunSpotCommunicator, so the
     * test can follow the reader without a handle to it.
     */
    private static boolean reading() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().contains("SunSpotCommunicator")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void spotRadiogramsGiveTheValuesUntilStopped() throws Exception {
        new Protocol();
        // Binding port 0 gets a free port from the system; it is closed at once so the proxy can
        // bind it.
        DatagramSocket free = new DatagramSocket(0);
        int port = free.getLocalPort();
        free.close();
        SunSpotSensorProxy spot = new SunSpotSensorProxy();
        spot.setEnabled(true);
        spot.setPossibleBasestationPort("COM1");
        spot.setSpotAddress("0014.4F01.0000.0001");
        spot.setDatagramPort(port);
        spot.setDatagramReceiveTimeout(2000);
        spot.create();
        spot.start();
        DatagramSocket sender = new DatagramSocket();
        try {
            // Gives the proxy's receiver time to bind before the first datagram, which UDP would
            // otherwise drop silently.
            Thread.sleep(300);
            send(sender, port, "0014.4F01.0000.0001", 1.5);
            assertTrue(spot.init());
            send(sender, port, "0014.4F01.0000.0001", 2.5);
            // Sent last but from another address, so channel 0 must still read 2.5.
            send(sender, port, "0014.4F01.0000.0002", 7.5);
            Thread.sleep(300);
            assertEquals(2.5, spot.measureData(0).getValues()[0]);
            assertEquals(9.8, spot.measureData(2).getValues()[0]);
        } finally {
            spot.stop();
            sender.close();
        }
        // Waits up to 50 × 100 ms = 5 s, longer than the 2000 ms receive timeout set above.
        for (int i = 0; i < 50 && reading(); i++) {
            Thread.sleep(100);
        }
        assertFalse(reading());
    }
}
