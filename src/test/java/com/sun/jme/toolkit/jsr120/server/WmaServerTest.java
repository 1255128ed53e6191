/*
 * Runs a WMA server on a free UDP port with two clients registered under their phone numbers, and
 * checks how it routes the messages they send. client starts a client on the server port and
 * registers the client's port and type with the server under its number; when given a queue, its
 * listener accepts every message and queues it. Tests send through one client and poll the other's
 * queue with a timeout, where null means nothing arrived. The loss and delay settings are static,
 * so tearDown resets them to 0 before stopping the clients and the server, or they would carry
 * into later tests.
 */
package com.sun.jme.toolkit.jsr120.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.jme.toolkit.ui.wma.WMAInbox;
import com.sun.jme.toolkit.wmatool.api.MMS;
import com.sun.jme.toolkit.wmatool.api.SinglePartMessage.EncodingType;
import com.sun.jme.toolkit.wmatool.impl.MMSImpl;
import com.sun.jme.toolkit.wmatool.impl.SimpleMessage;
import com.sun.kvem.midp.io.j2se.wma.client.WMAClientBridge;
import com.sun.kvem.midp.io.j2se.wma.client.WmaClient;
import com.sun.kvem.midp.io.j2se.wma.common.DatagramRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The WMA server routing the messages of the devices' WMA clients: short, broadcast and
 * multimedia ones into the inbox, and its rules for senders, unknown numbers, loss and delay.
 */
public class WmaServerTest {
    /**
     * Chosen once in setUp; the server listens on it and every client is pointed at it.
     */
    private int serverPort;
    private WmaServer server;
    private WmaClient first;
    private WmaClient second;
    /**
     * Filled by the listener as messages arrive; tests read it with a timed poll, so a message
     * that never comes shows up as null instead of blocking forever.
     */
    private final BlockingQueue<WmaClient.MessageTransfer> firstReceived = new LinkedBlockingQueue<WmaClient.MessageTransfer>();
    private final BlockingQueue<WmaClient.MessageTransfer> secondReceived = new LinkedBlockingQueue<WmaClient.MessageTransfer>();

    @Before
    public void setUp() throws Exception {
        // Binding to port 0 and closing the socket yields a port number that is free at that
        // moment, for the server to use.
        DatagramSocket free = new DatagramSocket(0);
        serverPort = free.getLocalPort();
        free.close();
        server = new WmaServer();
        server.setPort(serverPort);
        server.start();
        first = client("+5550001", firstReceived);
        second = client("+5550002", secondReceived);
    }

    /**
     * The tests show that a client of type 3 may send: with type 2 its messages are dropped, and
     * setting 3 again lets them through.
     */
    private WmaClient client(String number, final BlockingQueue<WmaClient.MessageTransfer> received) throws Exception {
        WmaClient client = new WmaClient();
        client.setServerPort(serverPort);
        client.start();
        client.setPhoneNumber(number);
        // A null queue leaves the client without a listener, for a client whose messages are read
        // by a WMAInbox through the bridge instead.
        if (received != null) {
            client.addMessageListener(new WmaClient.MessageListener() {
                public WmaClient.IncomingMessageAction acceptIncomingMessage(WmaClient.MessageTransfer transfer) {
                    received.add(transfer);
                    return WmaClient.IncomingMessageAction.ACCEPTED;
                }
            });
        }
        // The server sends messages for this number to the client's own port, which is read only
        // after the client has started.
        server.setClientPort(number, client.getPort());
        server.setClientType(number, 3);
        return client;
    }

    @After
    public void tearDown() throws Exception {
        WmaServer.setRandomPacketLoss(0);
        WmaServer.setPacketDelayInMilliseconds(0);
        first.stop();
        second.stop();
        server.stop();
    }

    /**
     * A null address leaves out the Address header, which the broadcast test relies on. The text
     * is stored as UCS-2 bytes in big-endian order, so "Hello" becomes 10 bytes.
     */
    private static DatagramRecord text(String address, String text) {
        DatagramRecord record = new DatagramRecord();
        if (address != null) {
            record.setHeader("Address", address);
        }
        record.setHeader("Content-Type", "text");
        record.setHeader("Encoding", "ucs2");
        record.setData(text.getBytes(StandardCharsets.UTF_16BE));
        return record;
    }

    /**
     * Returns null for a missing transfer, so a timed-out poll makes the assertion fail instead of
     * throwing.
     */
    private static String text(WmaClient.MessageTransfer transfer) {
        return transfer == null ? null : SimpleMessage.binaryToText(transfer.receiveMessage(), EncodingType.UCS2);
    }

    @Test
    public void shortMessageReachesTheInboxOfTheNumberWithItsSender() throws Exception {
        // The third client has no queue because the inbox consumes its messages through the
        // bridge.
        WMAClientBridge bridge = new WMAClientBridge();
        bridge.setClient(client("+5550003", null));
        WMAInbox inbox = new WMAInbox();
        inbox.setWmaClientBridge(bridge);
        inbox.start();
        try {
            first.send(text("sms://+5550003", "Hello"));
            // Polls the inbox count every 50 ms for at most 100 rounds, about 5 seconds.
            for (int i = 0; i < 100 && inbox.getMessagesCount() == 0; i++) {
                Thread.sleep(50);
            }
            assertEquals(1, inbox.getMessagesCount());
            String[] signature = inbox.getMessageSignature(0).split("\n");
            assertEquals(Arrays.asList("sms", "+5550001", "0", "ucs2"), Arrays.asList(signature[0], signature[2], signature[3], signature[4]));
            assertEquals("Hello", new String(inbox.getMessagePayload(0), StandardCharsets.UTF_16BE));
        } finally {
            // The third client is stopped here because tearDown only stops the first two.
            inbox.stop();
            bridge.getClient().stop();
        }
    }

    @Test
    public void multimediaMessageOfManySegmentsArrivesWholeThroughTheAcknowledgements() throws Exception {
        // A pattern of i*7 rather than zeros makes lost, repeated or reordered segments change the
        // content compared at the end.
        byte[] picture = new byte[4500];
        for (int i = 0; i < picture.length; i++) {
            picture[i] = (byte) (i * 7);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The strings are written with writeUTF, then the part's length and bytes; parsing them
        // back should give an empty source number, subject "Photo", timestamp 1000, the recipient
        // +5550002 and one image/png part.
        for (String entry : new String[] {"", "To", "+5550002", "Subject", "Photo", "Date", "1000", "nEntries", "1",
                "image/png", "photo", "photo.png", ""}) {
            out.writeUTF(entry);
        }
        out.writeInt(picture.length);
        out.write(picture);
        DatagramRecord record = new DatagramRecord();
        record.setHeader("Address", "mms://+5550002");
        record.setHeader("Content-Type", "multipart");
        record.setData(bytes.toByteArray());
        first.send(record);

        // Multimedia messages take longer to arrive in segments, so the poll waits 10 seconds
        // rather than 5.
        WmaClient.MMSMessageTransfer transfer = (WmaClient.MMSMessageTransfer) secondReceived.poll(10, TimeUnit.SECONDS);
        assertNotNull(transfer);
        assertNull(transfer.getDestAppID());
        MMS mms = new MMSImpl();
        mms.parseData(transfer.receiveMessage());
        assertEquals("", mms.getSourcePhoneNumber());
        assertEquals("Photo", mms.getSubject());
        assertEquals(1000, mms.getTimeStamp());
        assertEquals(Arrays.asList("+5550002"), mms.getAddresses(MMS.AddressType.TO));
        assertEquals("image/png", mms.getParts().get(0).getMimeType());
        assertArrayEquals(picture, mms.getParts().get(0).getContent());
        // The sender's number comes from the transfer, even though the source number inside the
        // MMS body is empty.
        assertEquals("+5550001", transfer.getSourceAddress());
    }

    @Test
    public void broadcastReachesEveryClient() throws Exception {
        // With no address the message goes to every registered client, the sender included, so
        // both queues receive it.
        first.send(text(null, "To all"));
        assertEquals("To all", text(firstReceived.poll(5, TimeUnit.SECONDS)));
        assertEquals("To all", text(secondReceived.poll(5, TimeUnit.SECONDS)));
    }

    @Test
    public void unknownNumberGoesToTheGatewayOrNowhere() throws Exception {
        // A number with no client and no gateway registered is delivered nowhere, so the second
        // client gets nothing within 500 ms.
        first.send(text("sms://+5559999", "Lost"));
        assertNull(secondReceived.poll(500, TimeUnit.MILLISECONDS));
        // Once the second client's port is registered under the gateway number, a message to an
        // unknown number is routed there.
        server.setClientPort(WmaServer.GATEWAY_PHONE_NUMBER, second.getPort());
        server.setClientType(WmaServer.GATEWAY_PHONE_NUMBER, 3);
        try {
            first.send(text("sms://+5559999", "Out"));
            assertEquals("Out", text(secondReceived.poll(5, TimeUnit.SECONDS)));
        } finally {
            // Sets the gateway's type back to 1 whatever happens, so the gateway registration
            // doesn't carry into the remaining steps.
            server.setClientType(WmaServer.GATEWAY_PHONE_NUMBER, 1);
        }
    }

    @Test
    public void senderWithoutPermissionLossAndDelay() throws Exception {
        // A sender set to type 2 is refused; it is set back to 3 before the loss and delay checks.
        server.setClientType("+5550001", 2);
        first.send(text("sms://+5550002", "Refused"));
        assertNull(secondReceived.poll(500, TimeUnit.MILLISECONDS));
        server.setClientType("+5550001", 3);

        // With loss set to 1 the message is dropped; with 0 nothing is lost.
        WmaServer.setRandomPacketLoss(1);
        first.send(text("sms://+5550002", "Dropped"));
        assertNull(secondReceived.poll(500, TimeUnit.MILLISECONDS));
        WmaServer.setRandomPacketLoss(0);

        // With a 600 ms delay, the elapsed time from send to receipt must be at least 600 ms; the
        // ":5000" suffix of the address becomes the destination port.
        WmaServer.setPacketDelayInMilliseconds(600);
        long sent = System.currentTimeMillis();
        first.send(text("sms://+5550002:5000", "Late"));
        WmaClient.SMSMessageTransfer late = (WmaClient.SMSMessageTransfer) secondReceived.poll(5, TimeUnit.SECONDS);
        assertEquals("Late", text(late));
        assertEquals(5000, late.getDestPort());
        assertEquals(true, System.currentTimeMillis() - sent >= 600);
    }

    @Test
    public void recordFormatAndTextEncodings() {
        // A Total-Size of 4 stands for two records of one UCS-2 character each. addData rejects
        // null and joins a matching record's data after its own: 'x' becomes {0, 'x'}, and two of
        // them make {0, 'x', 0, 'x'}.
        DatagramRecord record = text("sms://+1", "x");
        record.setHeader("Total-Size", "4");
        byte[] formatted = record.getFormattedData();
        DatagramRecord parsed = new DatagramRecord();
        parsed.parseData(formatted, formatted.length);
        assertEquals("sms://+1", parsed.getHeader("Address"));
        assertEquals(false, parsed.addData(null));
        DatagramRecord next = new DatagramRecord();
        next.parseData(formatted, formatted.length);
        assertEquals(true, next.addData(parsed));
        assertArrayEquals(new byte[] {0, 'x', 0, 'x'}, next.getData());

        // In the GSM 7-bit default alphabet byte 0 stands for '@' and byte 5 for 'é', while these
        // letters and '!' keep their ASCII codes.
        assertEquals("@Hi\u00e9!", SimpleMessage.binaryToText(new byte[] {0, 'H', 'i', 5, '!'}, EncodingType.GSM7BIT));
    }
}
