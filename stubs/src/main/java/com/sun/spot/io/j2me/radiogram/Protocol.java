/*
 * Unlike the SunSPOT library, which moves radiograms over the SPOT's radio, this stub sends each
 * one as a UDP packet to the loopback address. The text before the last colon only decides between
 * a receiving socket bound to the port (when empty) and a sending one.
 */
package com.sun.spot.io.j2me.radiogram;

import com.sun.spot.peripheral.TimeoutException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import javax.microedition.io.Connection;
import javax.microedition.io.Datagram;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in (stubs/) for the SunSPOT radio, which this machine does not have: "radiogram://:PORT"
 * receives the UDP datagrams sent to PORT on the loopback address, each the UTF address of the
 * SPOT followed by the data it sent; "radiogram://ADDRESS:PORT" sends datagrams so. Created as a
 * bean, it serves the scheme to Connector.open.
 */
public class Protocol extends ConnectorAdapter {
    private static final int MAXIMUM_LENGTH = 1024;

    public Protocol() {
        ImplFactory.registerGCF("radiogram", this);
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        String target = name.substring("radiogram://".length());
        int colon = target.lastIndexOf(':');
        return new Radio(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
    }

    /**
     * A radiogram connection over a loopback UDP socket.
     */
    private static class Radio implements RadiogramConnection {
        private final String address;
        private final int port;
        private final DatagramSocket socket;

        Radio(String address, int port) throws IOException {
            this.address = address;
            this.port = port;
            socket = address.isEmpty() ? new DatagramSocket(port, InetAddress.getLoopbackAddress()) : new DatagramSocket();
        }

        public void setTimeout(long millis) {
            try {
                socket.setSoTimeout((int) millis);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        public int getMaximumLength() {
            return MAXIMUM_LENGTH;
        }

        public int getNominalLength() {
            return MAXIMUM_LENGTH;
        }

        public void send(Datagram datagram) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The connection's address goes in, not the address a datagram was made with, so
            // newDatagram's to argument has no effect on sending. A receiver's getAddress then
            // gives this text rather than the sender's address, which a SunSPOT receive reports.
            out.writeUTF(address);
            out.write(((Radiogram) datagram).written());
            socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), InetAddress.getLoopbackAddress(), port));
        }

        public void receive(Datagram datagram) throws IOException {
            DatagramPacket packet = new DatagramPacket(new byte[MAXIMUM_LENGTH + 64], MAXIMUM_LENGTH + 64);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                throw new TimeoutException("No radiogram within the timeout");
            }
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
            datagram.setAddress(in.readUTF());
            int start = packet.getLength() - in.available();
            datagram.setData(packet.getData(), start, packet.getLength() - start);
        }

        public Datagram newDatagram(int size) {
            return new Radiogram(size, address);
        }

        public Datagram newDatagram(int size, String to) {
            return new Radiogram(size, to);
        }

        public Datagram newDatagram(byte[] buffer, int size) {
            Radiogram radiogram = new Radiogram(size, address);
            radiogram.setData(buffer, 0, size);
            return radiogram;
        }

        public Datagram newDatagram(byte[] buffer, int size, String to) {
            Radiogram radiogram = new Radiogram(size, to);
            radiogram.setData(buffer, 0, size);
            return radiogram;
        }

        public void close() {
            socket.close();
        }
    }
}
