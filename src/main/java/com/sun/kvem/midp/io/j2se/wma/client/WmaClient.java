package com.sun.kvem.midp.io.j2se.wma.client;

import com.sun.kvem.midp.io.j2se.wma.common.DatagramRecord;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * The device's client of the WMA server: it sends the device's messages to the server's port
 * (with the device's phone number as <code>Sender</code>, a multipart message in segments of the
 * same <code>Date</code>), receives the messages routed to its own port, acknowledges the segments
 * that ask for it (<code>Ack-Port</code>, <code>Ack-Cookie</code>), and offers each whole message
 * to its listeners; one that no listener accepts is left to the device's applications.
 */
public class WmaClient implements Runnable {

    /**
     * Takes or leaves a message that arrived.
     */
    public interface MessageListener {
        IncomingMessageAction acceptIncomingMessage(MessageTransfer transfer);
    }

    public enum IncomingMessageAction { ACCEPTED, QUEUED }

    /**
     * A message that arrived.
     */
    public interface MessageTransfer {
        byte[] receiveMessage();
    }

    /**
     * A short message that arrived.
     */
    public interface SMSMessageTransfer extends MessageTransfer {
        int getDestPort();

        /**
         * @return "gsm7bit", "ucs2", or "binary"
         */
        String getEncoding();

        String getSourceAddress();

        int getSourcePort();

        long getTimestamp();
    }

    /**
     * A multimedia message that arrived.
     */
    public interface MMSMessageTransfer extends MessageTransfer {
        String getDestAppID();

        String getReplyToAppID();

        String getSourceAddress();
    }

    private static final Logger LOGGER = Logger.getLogger(WmaClient.class);

    /**
     * The data of one datagram of a multipart message, leaving room for its headers.
     */
    private static final int SEGMENT_SIZE = 1000;

    private int port;

    private int serverPort;

    private String phoneNumber;

    private DatagramSocket socket;

    private Thread thread;

    /**
     * The SMS ports the device's applications listen on, which their connections would register;
     * the VM stand-in's application opens none.
     */
    private final Set<Integer> smsPorts = new HashSet<Integer>();

    private final List<MessageListener> listeners = new CopyOnWriteArrayList<MessageListener>();

    private final Map<String, DatagramRecord> segments = new HashMap<String, DatagramRecord>();

    /**
     * @param port the port to receive on; 0 for any free one
     */
    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return socket == null ? port : socket.getLocalPort();
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void addMessageListener(MessageListener listener) {
        listeners.add(listener);
    }

    public synchronized boolean isSMSPortRegistered(int smsPort) {
        return smsPorts.contains(smsPort);
    }

    public void start() throws IOException {
        socket = new DatagramSocket(port);
        thread = new Thread(this, "WMA client");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        socket.close();
    }

    /**
     * Sends a message of the device to the server, from this client's port.
     *
     * @param record its headers (<code>Content-Type</code>, <code>Address</code>, ...) and data
     */
    public void send(DatagramRecord record) throws IOException {
        if (phoneNumber != null) {
            record.setHeader("Sender", phoneNumber);
        }
        if (record.getHeader("Date") == null) {
            record.setHeader("Date", String.valueOf(System.currentTimeMillis()));
        }
        byte[] data = record.getData();
        if (!"multipart".equals(record.getHeader("Content-Type"))) {
            sendToServer(record);
            return;
        }
        int count = Math.max(1, (data.length + SEGMENT_SIZE - 1) / SEGMENT_SIZE);
        record.setHeader("Total-Size", String.valueOf(data.length));
        record.setHeader("Segments", String.valueOf(count));
        for (int i = 0; i < count; i++) {
            byte[] segment = new byte[Math.min(SEGMENT_SIZE, data.length - i * SEGMENT_SIZE)];
            System.arraycopy(data, i * SEGMENT_SIZE, segment, 0, segment.length);
            record.setData(segment);
            sendToServer(record);
        }
        record.setData(data);
    }

    private void sendToServer(DatagramRecord record) throws IOException {
        byte[] bytes = record.getFormattedData();
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), serverPort));
    }

    public void run() {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                DatagramRecord record = new DatagramRecord();
                record.parseData(packet.getData(), packet.getLength());
                received(record, packet.getAddress());
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    LOGGER.error("Cannot receive a WMA message", e);
                }
            } catch (RuntimeException e) {
                LOGGER.error("Cannot read a WMA message", e);
            }
        }
    }

    private void received(DatagramRecord record, InetAddress server) throws IOException {
        LOGGER.info("WMA message received: " + record);
        String cookie = record.getHeader("Ack-Cookie");
        if (cookie != null) {
            byte[] ack = ("ACK " + cookie + "\n").getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(ack, ack.length, server, Integer.parseInt(record.getHeader("Ack-Port"))));
        }
        if ("multipart".equals(record.getHeader("Content-Type"))) {
            String date = record.getHeader("Date");
            synchronized (segments) {
                if (!record.addData(segments.remove(date))) {
                    segments.put(date, record);
                    return;
                }
            }
            offer(new Transfer(record));
        } else {
            offer(new ShortTransfer(record));
        }
    }

    private void offer(MessageTransfer transfer) {
        for (MessageListener listener : listeners) {
            if (listener.acceptIncomingMessage(transfer) == IncomingMessageAction.ACCEPTED) {
                return;
            }
        }
        LOGGER.info("WMA message left to the device's applications: " + transfer);
    }

    /**
     * A multimedia message: its address is <code>mms://NUMBER[:APPLICATION-ID]</code>.
     */
    private static class Transfer extends Received implements MMSMessageTransfer {
        Transfer(DatagramRecord record) {
            super(record);
        }

        public String getDestAppID() {
            return addressSuffix();
        }

        public String getReplyToAppID() {
            return record.getHeader("Reply-To-Application-ID");
        }

    }

    /**
     * A short message: its address is <code>sms://NUMBER[:PORT]</code> (a broadcast one's the
     * server's tunnel port alone), its encoding in <code>Encoding</code>.
     */
    private static class ShortTransfer extends Received implements SMSMessageTransfer {
        ShortTransfer(DatagramRecord record) {
            super(record);
        }

        public int getDestPort() {
            String port = addressSuffix();
            return port == null ? 0 : Integer.parseInt(port);
        }

        public String getEncoding() {
            String encoding = record.getHeader("Encoding");
            return "text".equals(record.getHeader("Content-Type")) && encoding != null ? encoding : "binary";
        }

        public int getSourcePort() {
            String port = record.getHeader("Sender-Port");
            return port == null ? 0 : Integer.parseInt(port);
        }

        public long getTimestamp() {
            return Long.parseLong(record.getHeader("Date"));
        }
    }

    /**
     * A message that arrived, read from its datagram record.
     */
    private static class Received implements MessageTransfer {
        final DatagramRecord record;

        Received(DatagramRecord record) {
            this.record = record;
        }

        public byte[] receiveMessage() {
            return record.getData();
        }

        public String getSourceAddress() {
            return record.getHeader("Sender");
        }

        /**
         * @return what follows the number in <code>sms://NUMBER:X</code> or <code>mms://NUMBER:X</code>
         */
        String addressSuffix() {
            String address = record.getHeader("Address");
            int colon = address == null ? -1 : address.indexOf(':', "sms://".length());
            return colon < 0 ? null : address.substring(colon + 1);
        }

        public String toString() {
            return record.toString();
        }
    }
}
