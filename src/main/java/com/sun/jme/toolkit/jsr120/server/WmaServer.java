package com.sun.jme.toolkit.jsr120.server;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceRegistration;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceRegistrationManager;
import com.sun.jme.toolkit.jsr120.shared.WmaClientInterface;
import com.sun.jme.toolkit.jsr120.shared.WmaServerListener;
import com.sun.jme.toolkit.remoting.client.api.DeviceConnectionManager;
import com.sun.kvem.environment.Debug;
import com.sun.kvem.midp.io.j2se.wma.common.DatagramRecord;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A simple WMA server. It receives WMA packets on a UDP port and forwards
 * them to a destination specified by a phone number, which is a UDP port
 * on the local machine.
 */
public class WmaServer implements Runnable, DeviceRegistration,
    WmaServerMBean {
    protected static transient DeviceRegistrationManager
        deviceRegistrationManager;

    protected static transient DeviceConnectionManager
        deviceConnectionManager;

    static public void setDeviceRegistrationManager(DeviceRegistrationManager drm) {
        deviceRegistrationManager = drm;
    }
    static public void setDeviceConnectionManager(DeviceConnectionManager dcm) {
        deviceConnectionManager = dcm;
    }

    private HashSet usedNums;
    private Set listeners = new HashSet();

    /**
     * Messages with more segments than this cause a warning, since some
     * devices cannot receive them.
     */
    public static final int MAX_GUARANTEED_RECEIVABLE_SEGMENTS = 3;

    public static final int WAIT_FOR_SWITCH_TO_LAUNCH_DELAY_MS = 5000;
    private static final int INITIAL_INCOMING_QUEUE_SIZE = 256;
    public static final int POLL_FOR_DEATH_TIMEOUT_MS = 6000;
    
    private static final Logger LOGGER = Logger.getLogger(WmaServer.class);

    private static final Debug debug = Debug.create(DatagramRecord.class);

    /**
     * Generator of numeric cookies for matching ACKs to pending messages.
     */
    private static final Random cookieGenerator = new Random();

    /**
     * Map of String cookies to int[] monitors. A cookie value is contained
     * in an 'Ack-Cookie: <number>' header field in a DatagramRecord for
     * a multipart message. A monitor is used to notify an
     * AcknowledgingSender that an Ack for that cookie of multipart message
     * packet was received. The monitor is an int[] whose int value is
     * the port the ack was received on. A value of 0 in the int means
     * "No ack received yet," or "Done listening for acks."
     */
    static final Hashtable cookieToMonitorMap = new Hashtable();

    /**
     * The address that is put into CBS messages broadcast to all clients.
     */
    private static String cbsTunnelPort = "24680";

    /**
     * A mapping from clients to the ports they listen to. Datagrams to
     * send to a client are sent to localhost at the port associated with
     * that client.
     */
    private static HashMap clientPorts = new HashMap();
    private static HashMap clientTypes = new HashMap();

    /**
     * If true, will warn if a message is sent that has more segments than
     * some devices can handle. Set to false once such a message was found.
     */
    private static boolean checkSegments = true;

    private static final int BUFFER_SIZE = 1500;

    /**
     * The acknowledgment socket on which the ACKs for multipart message
     * packets are received.
     */
    private static DatagramSocket ackSocket = null;

    /**
     * The port to send the ACKs to. Sent as the 'Ack-Port: ' header in
     * the multipart message packets.
     */
    private static int ackPort = 0;

    private static byte[] receiveBuffer = null;

    /**
     * The queue of incoming datagram packets.
     */
    private static Vector queue = null;

    /**
     * The times the packets were received scheduled to be delivered some time later.
     */
    private static Vector timeStampQueue = null;

    private static Thread controller = null;

    private static Thread receiver = null;

    private static Thread router = null;

    /**
     * A cache of incoming multipart messages.
     */
    private static HashMap multipartCache = new HashMap();

    /**
     * The string that can be used as a 'To' address in messages to send
     * to the Default Gateway.
     */
    public static final String GATEWAY_PHONE_NUMBER = ".Default Gateway.";

    private static int receivePort;

    private int bufferSize = BUFFER_SIZE;

    private static long packetDelayInMilliseconds;

    private static double randomPacketLoss; //simulated probability of packet loss

    private static long nextPhoneNumber = 5550000;

    private static transient DatagramSocket receiveSocket;
    private transient Thread thread;
    private Thread routerThread;
    private int phoneNumber = 123456789;
    
    public void setPort(int port) {
        receivePort = port;
    }

    public void setBufferSize(int size) {
        bufferSize = size;
    }

    public static void setPacketDelayInMilliseconds(long millis) {
        packetDelayInMilliseconds = millis;
    }

    public static void setRandomPacketLoss(double probability) {
        randomPacketLoss = probability;
    }

    public static void setNextPhoneNumber(long newNextPhoneNumber) {
        nextPhoneNumber = newNextPhoneNumber;
    }

    public void start() throws Exception {
        // initialize
        queue = new Vector(INITIAL_INCOMING_QUEUE_SIZE);
        timeStampQueue = new Vector(INITIAL_INCOMING_QUEUE_SIZE);
        usedNums = new HashSet();
        receiveSocket = new DatagramSocket(receivePort);

        // Asks for room for 128 packets of bufferSize; a bufferSize of 1500 gives 192000 bytes.
        // The OS may grant a different size.
        receiveSocket.setReceiveBufferSize(128 * bufferSize);
        
        // Start operations
        thread = new Thread(this);
        thread.start();
        routerThread = new Thread(new DatagramRouter());
        routerThread.start();
    }

    /**
     * receive() does not react to interrupts. Closing the socket makes it throw, which ends run()
     * through its catch.
     */
    public void stop() throws Exception {
        routerThread.interrupt();
        routerThread = null;
        thread.interrupt();
        thread = null;
        receiveSocket.close();
        receiveSocket = null;
    }

    /**
     * cycle, waiting and then processing packets
     */
    public void run() {
        try {
            while ( !Thread.currentThread().isInterrupted() ) {
                // A fresh buffer per packet is needed because the packet is queued and read later
                // by the router; reusing one buffer would overwrite queued data.
                byte[] data = new byte[bufferSize];
                DatagramPacket packet = new DatagramPacket(data, data.length);
                receiveSocket.receive(packet);

                LOGGER.info("RECEIVED! " + packet);

                //Put the packets into a list so the DatagramRouter thread
                //can simulate a delay in their delivery.
                synchronized( queue ) {
                    queue.addElement( packet );
                    timeStampQueue.addElement( new Long(System.currentTimeMillis()) );
                    queue.notify();
                }
            }
        }  catch ( Exception e ) {
            // Any exception, including the one caused by closing the socket in stop(), ends the
            // receive loop for good.
            LOGGER.error("Wma Server error:", e);
        }
    }

    /**
     * Determine which phone number a datagram is being sent to, and
     * send the message to them.
     *
     * Multipart segments are collected until the whole message is there.
     * Messages without a destination address are broadcast as CBS messages.
     */
    static void routeMessage(DatagramPacket packet) throws Exception {

        LOGGER.debug("Routing message: " + packet);

        // Need to do parsing here to get destination address for routing.
        DatagramRecord record = new DatagramRecord();
        record.parseData(packet.getData(), packet.getLength());
        LOGGER.debug("received packet length: " + packet.getLength());
        LOGGER.debug("parsed datagram: " + record);
        LOGGER.debug("data length:" + record.getData().length);

        String messageType = record.getHeader("Content-Type");

        LOGGER.debug("Message type: " + messageType);

        if (messageType.equals("multipart")) {
            LOGGER.debug("Processing multipart message");
            routeMultipartSegment( record, packet ) ;
        } else {    // "head" cases
            // Math.random() returns a value in [0, 1), so probability 0 never drops a packet and 1
            // always does. Multipart segments skip this check and are never dropped.
            if ( Math.random() >= randomPacketLoss ) {
                LOGGER.debug("Processing packet");
                // Special case where broadcast CBS goes to all CBS clients.
                String destination = getDestinationPhoneNumber(record),
                    origin;
                LOGGER.debug("destination: " + destination);

                // Messages without an Address header are broadcast and skip the sender-permission
                // check.
                if (destination == null) {
                    broadcastCBS(record, packet.getAddress());
                    return;
                }
                int port = packet.getPort();
                LOGGER.debug("Port: " + port);
                origin = getClientNumberForPort(port);
                LOGGER.debug("Origin: " + origin);

                // An origin port not bound to any client passes; only a client of type 2 is
                // refused.
                if ( origin != null ) {
                    int clientType = getClientType(origin);
                    LOGGER.debug("Origin OK");
                    if ( clientType == 2 ) {
                        String msg = "Got a message from client " + origin + " who does not have permission to send messages.";
                        LOGGER.debug(msg);
                        debug.println(2, msg);
                        throw new Exception("Client " + origin + " should not be sending messages. Dropping message.");
                    }
                }
                LOGGER.debug("Origin OK");
                
                checkSegmentation( record );

                LOGGER.debug("sending Message record: " + record.toString());
                routeMessageTo(packet, destination);
            } else {
                LOGGER.debug("Simulated dropped packet");
                debug.println(2, "Dropped a packet randomly.");
            }
        }
    }

    /**
     * Deals with multipart packets. Registers each new packet it receives
     * with its timestamp. Already received packets are stored in the
     * list that is part of the map's value.
     *
     * Once all the packets for the message have arrived, the message
     * is sent to its destinations and removed from the cache.
     */
    static void routeMultipartSegment( DatagramRecord record, DatagramPacket packet ) throws Exception {
        String timestamp = record.getHeader("Date");
        // Segments are grouped only by their Date header value, so all segments of one message
        // must share it and different pending messages must not.
        Object[] entry = (Object[])(Object[]) (multipartCache.get( timestamp ));

        if ( entry == null ) {
            LOGGER.debug("No previous packets with this timestamp.");
            entry = new Object[2];
            entry[0]= null;
            entry[1] = new ArrayList();

            multipartCache.put( timestamp, entry );
        }
        DatagramRecord previous = (DatagramRecord)entry[0];

        LOGGER.debug("Previous DGRec has size of: " + (previous!=null ? previous.getHeader("Total-Size") : " nothing")); 

        ArrayList packets = (ArrayList)entry[1];
        LOGGER.debug("There are " + packets.size() + " packets already waiting.");

        // Kept in arrival order. ZerothPacketSender sends index 0, and the rest are sent by index
        // on each ACK.
        packets.add( packet );

        // addData() returns true once the whole message has been collated.
        if ( !record.addData(previous) ) {
            entry[0] = record;
            LOGGER.debug("Still expecting more packets.");
            return;     // not yet done receiving.
        } LOGGER.debug("That's the whole thing. Parsing...");


        // Removed before sending so that a later segment with the same Date starts a fresh entry.
        multipartCache.remove( timestamp );
        /* ******************* Send a multipart DatagramRecord ************/

        ByteArrayInputStream bin = new ByteArrayInputStream(record.getData());
        DataInputStream din = new DataInputStream(bin);

        HashSet portNumbersToSendTo = new HashSet();
        ArrayList avaliablePortNumbers = new ArrayList();

        String key = null;
        String value = "";
        String theAddressesExcept = null;
        boolean mightHaveToUseGateway = false;
        try {
            // The record data is read as pairs of UTF strings after one leading entry; the scan
            // stops at the "nEntries" key.
            value = din.readUTF();              // skip first entry
            key = din.readUTF();
            value = din.readUTF();
            while ( key != null && ! key.equals("nEntries") ) {
                if (key.equals("To") ||
                    key.equals( "Cc" ) ||
                    key.equals( "Bcc" ) ) {

                    // Splits the "; "-separated address list. Starting at -2 makes the first
                    // search begin at 0 and the first substring start at 0. Example for "a; b":
                    // index becomes 1, giving "a"; the next search from 3 finds nothing, giving
                    // "b".
                    int index = -2;
                    while ( index != -1 ) {
                        int oldIndex = index;
                        index = value.indexOf("; ", index + 2);
                        String address;
                        if ( index == -1 ) {
                            address = value.substring(oldIndex+2);
                        }else{
                            address = value.substring(oldIndex+2, index);
                        }
                        try{
                            int type = getClientType(address);
                            if(type == 1){    //drop the message to this address.
                                LOGGER.warn("Client " + address + " is send-only." +
                                    " Dropping MMS to him.");
                                // index has already advanced, so this skips only this address; the
                                // loop ends if it was the last one.
                                continue;
                            }
                            // getClientType has already thrown for unknown numbers; this throws
                            // for a number registered without a port. Either way the address falls
                            // to the catch and is routed through the gateway.
                            int port = getClientPort(address);  //throws if the client has no port yet, so it is not sent to.
                            if( portNumbersToSendTo.add(address) ) {
                                avaliablePortNumbers.add( new Integer(port ) );
                            }
                        } catch( IllegalArgumentException nsee ) {
                            debug.println(2, "only sending MMS to GATEWAY once, for address: " + address);
                            // Only the last unknown address is kept, so all non-local recipients
                            // share a single copy sent to the gateway.
                            theAddressesExcept = address;
                            mightHaveToUseGateway = true;
                        }
                    }
                }

                key = din.readUTF();
                value = din.readUTF();
            }
            din.close();
            bin.close();
        } catch( IOException ioe ) {
            LOGGER.error("Malformed or truncated multipart MMS record data", ioe);
        }
        
        if(mightHaveToUseGateway){
            try{
                int port = getClientPort(GATEWAY_PHONE_NUMBER);
                // The set holds addresses, not ports. It keeps each recipient once, and the list
                // gets the matching port in the same order, so both have equal size.
                if( portNumbersToSendTo.add(theAddressesExcept) ) {
                    avaliablePortNumbers.add( new Integer(port ) );
                } 
            } catch( IllegalArgumentException nsee ){
                //there is no gateway and therefore no one sends out.
                LOGGER.warn("No gateway. Not sending MMS to " + theAddressesExcept + "or any other non-local addresses");
            }
        }
        int listSize = portNumbersToSendTo.size();
        if( listSize == 0 ) {
            LOGGER.warn("No destinations to send MMS to.");
            // MMS merely discarded...
            return;
        } else if ( packets.size() == 1 ) {
            LOGGER.info("Sending MMS without acks: 1 packet");
            for( int i = 0 ; i < listSize;  i++ ) {
                try {       // duplicate sending
                    sendPacket( (DatagramPacket)packets.get(0), ((Integer) avaliablePortNumbers.get(i))
                        .intValue() );
                } catch( Exception e ) {
                    LOGGER.error("Problem while sending only packet of MMS", e);
                }
            }
        } else {
            // need to have ACKNOWLEDGEMENTS!
            synchronized ( AckNotifier.class ) {
                if ( ackSocket == null ) {
                    try {
                        ackSocket = new DatagramSocket();
                        ackPort = ackSocket.getLocalPort();
                        Thread ackNotifier = new Thread( new AckNotifier() );
                        ackNotifier.setDaemon( true );
                        ackNotifier.start();
                    } catch ( SocketException e ) {
                        LOGGER.warn("No ACK of MMS packets", e);
                    }
                }
            }

            String cookie = String.valueOf( cookieGenerator.nextInt() );
            int monitor[] = new int[] { 0 };
            // Registered before any packet carries the cookie, so an incoming ACK can find its
            // monitor.
            cookieToMonitorMap.put( cookie, monitor );
            
            // This sender then waits, monitor pattern, to be notified that it
            // should continue
            Thread acknowledgingSender = new Thread( new AcknowledgingSender(
                                                         avaliablePortNumbers,
                                                         packets,
                                                         monitor,
                                                         cookie ) );
            acknowledgingSender.setDaemon( true );
            acknowledgingSender.start();
            // Sends the first packet, whose ACKs then drive the AcknowledgingSender
            Thread zorberSender = new Thread( new ZerothPacketSender(avaliablePortNumbers,
                                                                     (DatagramPacket) packets.get(0),
                                                                     cookie) );
            zorberSender.setDaemon( true );
            zorberSender.start();
        }
        
    }

    private static String getDestinationPhoneNumber(DatagramRecord datagram) {
        String destination = datagram.getHeader("Address");

        if (destination == null) {
            return null;
        }
        // Drops a fixed six-character prefix, adds a leading '+' and cuts off any ':' suffix. For
        // example, "xxxxxx5550000:1234" becomes "+5550000".
        destination = destination.substring(6);
        if (destination.charAt(0) != '+') {
            destination = "+" + destination;
        }
        int colonIndex = destination.indexOf(':');
        if (colonIndex != -1) {
            destination = destination.substring(0, colonIndex);
        }

        return destination;
    }

    private static synchronized void broadcastCBS(DatagramRecord dr, InetAddress sender) throws Exception {
        debug.println(3, "It's a CBS message.");
        dr.setHeader( "Address", cbsTunnelPort );
        byte[] dataClone = dr.getFormattedData();
        debug.println(3, "Sending this CBS message: " + dr.toString());
        // The port given here is a placeholder; setPort replaces it for every recipient while the
        // same packet is reused.
        DatagramPacket p = new DatagramPacket(dataClone,
                                              dataClone.length,
                                              sender,
                                              receivePort);
        Set keys = clientTypes.keySet();
        for (Iterator i = keys.iterator(); i.hasNext(); ) {
            String destination = (String) i.next();
            // Type-1 clients are skipped. A client with a type but no port makes getClientPort
            // throw, which ends the broadcast at that point.
            if (((Integer)clientTypes.get(destination)).intValue() != 1) {
                p.setPort(getClientPort(destination));
                receiveSocket.send(p);
                debug.println(3, "Sent CBS to " + destination);
            }
        }
    }

    private static synchronized String getClientNumberForPort(int port) {
        Iterator i = clientPorts.keySet().iterator();
        while (i.hasNext()) {
            String address = (String) i.next();
            if (Integer.valueOf(port).equals(clientPorts.get(address))) {
                return address;
            }
        }
        return null;
    }

    /**
     * Returns the type of the client, or throws IllegalArgumentException
     * if no client with the phoneNumber is registered.
     */
    public static synchronized int getClientType( String phoneNumber ) {
        Integer type = (Integer) clientTypes.get( phoneNumber );
        // Numbers match with or without a leading '+'; for example, "555" finds an entry stored as
        // "+555".
        if ( type == null ) { // try the number with or without a leading '+'
            if (phoneNumber.charAt(0) == '+') {
                type = (Integer) clientTypes.get( phoneNumber.substring(1) );
            } else {
                type = (Integer) clientTypes.get( "+" + phoneNumber );
            }
            if ( type == null ) {
                throw new IllegalArgumentException( "No registered client " + phoneNumber );
            }
        }
        return type.intValue();
    }

    /**
     * Logs a warning once if a text or binary datagram contains more than
     * {@link #MAX_GUARANTEED_RECEIVABLE_SEGMENTS MAX_GUARANTEED_RECEIVABLE_SEGMENTS}
     * segments in it.
     */
    static void checkSegmentation( DatagramRecord dr ) {
        if ( checkSegments ) {
            int segs = 0;
            String type = dr.getHeader("Content-Type");
            
            if (type != null &&
                (type.equals("text") ||
                    type.equals("binary"))) {
                
                String segments = dr.getHeader( "Segments" );
                if (segments != null) {
                    try {
                        segs = Integer.parseInt(segments);
                        if ( segs > MAX_GUARANTEED_RECEIVABLE_SEGMENTS ) {
                            LOGGER.warn("Message has " + segs + " segments. " +
                                "Some devices can receive only messages up to " +
                                            MAX_GUARANTEED_RECEIVABLE_SEGMENTS +
                                            " segments.");
                            // Warns only once per server run, since the flag is static and never
                            // set back.
                            checkSegments = false;
                        }
                    } catch (NumberFormatException nfe ) {
                        // Eat exception: treat as though it doesn't possess it
                        debug.exception( 1, nfe );
                    }
                }
            }
        }
    }

    private static void routeMessageTo( DatagramPacket packet, String destination ) throws Exception {

        LOGGER.debug("Routing message: " + packet + " to " + destination);

        // need to find the port it should be sent to. Throws IllegalArgumentException if
        // none exists.
        try {
            // Only IllegalArgumentException (unknown client) falls back to the gateway. The
            // NullPointerException for a type-1 destination passes through to the router's
            // handler.
            sendMessage( packet, destination );
        } catch ( IllegalArgumentException nsee ) {

            debug.println(3, "No client with phone number " + destination +
                    " can receive messages, trying gateway...");
            // Try to send it to the default gateway
            try {
                sendMessage( packet, GATEWAY_PHONE_NUMBER );
            } catch ( IllegalArgumentException nsee2 ) {
                debug.println(3, "No gateway through which undeliverable " +
                        "messages can be routed. Dropping message.");
            } 
        }
    }

    /**
     * Returns the port of the client, or throws IllegalArgumentException
     * if no client with the key is registered.
     */
    public static synchronized int getClientPort( String key ) {
        Integer port = (Integer) clientPorts.get( key );
        if ( port == null ) { // try the number with or without a leading '+'
            if(key.charAt(0) == '+'){
                port = (Integer) clientPorts.get( key.substring(1) );
            } else {
                port = (Integer) clientPorts.get( "+"+key );
            }
            if ( port == null ) {
                throw new IllegalArgumentException( "No registered client " + key );
            }
        }
        return port.intValue();
    }

    /**
     * Sends the packet to the port of the client with the given phone number.
     */
    private static synchronized void sendMessage(
        DatagramPacket packet, String destination ) throws Exception {

        debug.println( 2, "Sending message to \"" + destination + "\"");

        // need to find the port it should be sent to. Throws IllegalArgumentException if
        // none exists.
        int port = getClientPort(destination);

        // makes sure the device can receive messages
        if ( getClientType(destination) == 1 ) {
            // This is not an IllegalArgumentException, so routeMessageTo does not redirect it to
            // the gateway.
            throw new NullPointerException( "Client " + destination +
                                            " cannot receive messages." );
        }

        sendPacket( packet, port );
    }

    private static void sendPacket( DatagramPacket p, int receiverPort ) throws Exception {
        LOGGER.debug("Sending packet, port=" + receiverPort);
        // Changes the caller's packet. Callers that send one packet to several ports rely on each
        // send using the port set just before it. Packets go out from the receive socket, so they
        // carry its port as their source.
        p.setPort( receiverPort );
        receiveSocket.send(p);
        LOGGER.debug("Packet sent.");

    }

    /**
     * Reports the interrupt flag of the calling thread, not of the server.
     */
    static synchronized boolean isTimeToDie() {
        return Thread.currentThread().isInterrupted();
    }

    /**
     * Register a client using the specified phone number.
     * If a client with this number is already registered, return false.
     */
    public static synchronized boolean registerClient( String number ) {
        LOGGER.info("Attempting to register client and generate a phone number.");
        String number2 ;
        if ( number.charAt(0) == '+' ) {
            number2 = number.substring(1);
        } else {
            number2 = '+' + number;
        }

        if ( clientPorts.containsKey( number ) || clientPorts.containsKey( number2 ) ) {
            LOGGER.warn("Failed to register client " + number);
            return false;
        }
        clientPorts.put( number, null);
        LOGGER.info("Successfully registered client " + number);
        return true;
    }

    static class DatagramRouter implements Runnable {
        /**
         * Runs in its own thread, taking packets off of the
         * interally managed queue and routes them to their destinations.
         */
        public void run() {

            while (!isTimeToDie()) {

                // logic for receiving addressed, parsed packet to route
                Object[] twins = null;
                long time = 0;
                DatagramPacket packet = null;
                synchronized ( WmaServer.queue ) {
                    while(WmaServer.queue.size() == 0 ){
                        try {
                            WmaServer.queue.wait();
                            if (isTimeToDie()) {
                                return;
                            }
                        } catch ( InterruptedException ie ) {
                            return;
                        }
                    }
                    // Removes the head of both queues together to keep them aligned.
                    packet = (DatagramPacket)WmaServer.queue.elementAt(0);
                    WmaServer.queue.removeElementAt(0);
                    time = ((Long) WmaServer.timeStampQueue.elementAt(0)).longValue();
                    WmaServer.timeStampQueue.removeElementAt(0);

                    LOGGER.debug("Got message to route: " + packet );
                }

                // Waits until the receive time plus the configured delay. For example, a packet
                // received at 1000 ms with a 500 ms delay, checked at 1200 ms, gives a 300 ms
                // sleep. Remaining delays of 1 ms or less are not slept.
                long sleepTime = time + packetDelayInMilliseconds - System.currentTimeMillis();
                if( sleepTime > 1) {
                    try {
                        Thread.currentThread().sleep( sleepTime );
                    } catch ( InterruptedException ie ){
                        return;
                    }
                }

                try{
                    routeMessage( packet );
                } catch ( Exception e ) {
                    debug.exception( 2, e );
                }
            }

            debug.println( 2, "WMA server is no longer routing datagrams now." );
        }
    }

    /**
     * When run, sleep for 200 milliseconds then send off the packet plus acknowledgement
     * to each port included in the ports arraylist.
     */
    static class  ZerothPacketSender implements Runnable {
        private ArrayList ports;
        private DatagramPacket packet;
        private String cookie;

        ZerothPacketSender( ArrayList ports, DatagramPacket packet, String cookie ) {
            this.ports = ports;
            this.packet = packet;
            this.cookie = cookie;
        }

        public void run() {
            debug.println( 3, "ZerothPacketSender starting..." );
            try {
                Thread.currentThread().sleep( 200 );

                // exception thrown here stops all pending messages from going through,
                // but something smaller is bearable
                for ( int i = 0, length = ports.size(); i < length ; i++ ) {
                    int port = ((Integer)ports.get(i)).intValue();
                    AcknowledgingSender.sendPacketPlusAck( packet, port, cookie );
                }
            } catch ( Exception e ) {
                debug.exception( 1, e );
            }
            debug.println( 3, "ZerothPacketSender done." );
        }
    }

    /**
     * Once given segmented packets and recipient ports, sits in a while
     * loop waiting to be notified that more segments should be sent for our
     * packet. Once it receives this, it figures out what port to send to,
     * and adds headers to the message with the ack port and the cookie
     * token of this message. Then sends the whole thing to the designated
     * port and starts waiting again. The last packet is sent without them.
     */
    static class AcknowledgingSender implements Runnable {

        private ArrayList ports;
        private ArrayList packets;
        private int monitor[];
        private String cookie;
        private Map portToPacketNumMap;

        AcknowledgingSender( ArrayList ports, ArrayList packets, int[] monitor, String cookie ) {
            this.ports = ports;
            this.packets = packets;
            this.monitor = monitor;
            this.cookie = cookie;
            this.portToPacketNumMap = new HashMap();
            // the number of the next packet to send to each port; packet 0
            // is sent by the ZerothPacketSender, so start with 1
            Integer one = new Integer(1);
            for( int i = 0, listSize = ports.size(); i < listSize; i++ ) {
                Integer port = (Integer) ports.get(i);
                portToPacketNumMap.put( port, one);
            }

            debug.println( 2, "AcknowledgingSender to {0} recipients with {1} packets",
                           ports.size(), packets.size() );
            debug.println( 2, "Cookie is {0}", cookie );
        }

        static void sendPacketPlusAck( DatagramPacket packet, int port, String cookie ) {
            int i=0;
            DatagramRecord dr = new DatagramRecord();
            try {

                // Works on a parsed copy, so the cached segment keeps its original bytes and can
                // later be sent unchanged as the ack-free last packet.
                dr.parseData( packet.getData(), packet.getLength() );
                dr.setHeader( "Ack-Port", String.valueOf( ackPort ) );
                dr.setHeader( "Ack-Cookie", cookie );
                byte[] dataClone2 = dr.getFormattedData();
                DatagramPacket p2 = new DatagramPacket(dataClone2,
                                                       dataClone2.length,
                                                       packet.getAddress(),
                                                       receivePort);
                debug.println( 3, "Sending packet to port {0}", port );
                sendPacket( p2, port );
            } catch ( Exception e ) {
                debug.exception( 3, e );
            }
        }

        public void run() {
            int total = packets.size();
            synchronized( monitor ) {
                // Ends once every port has had its last packet; each port advances independently
                // of the others.
                while ( portToPacketNumMap.size() > 0 ) { // some port still to notify
                    // Zero means no ACK is pending. An ACK posted before this thread first waits
                    // is still seen here, because the slot keeps its value until it is reset.
                    while ( monitor[0] == 0 ) {
                        try {
                            monitor.wait();
                        } catch ( InterruptedException ie ) {
                            debug.exception( 1, ie );
                        }
                    }

                    // monitor[0] has a port that has received an ACK or has requested next packet
                    Integer received = new Integer( monitor[0] );
                    int currentNum = ((Integer)portToPacketNumMap.get( received )).intValue();
                    debug.println( 3, "Notified for port {0} up to packet {1}",
                                   received, currentNum );
                    // Example with 3 packets: ZerothPacketSender sends packet 0. The first ACK
                    // sends packet 1 with ack headers and stores 2. The second ACK sends packet 2
                    // without them and drops the port. With 2 packets, the first ACK already sends
                    // the last packet.
                    if ( currentNum < total-1 ) {
                        // need to send next (currentNum is next)
                        debug.println( 3, "Sending next packet with ack." );
                        sendPacketPlusAck( (DatagramPacket) packets.get( currentNum ),
                                           received.intValue(), cookie );
                        portToPacketNumMap.put( received, new Integer(currentNum+1 ) );
                    } else { // difference is only that we don't ask for an ack.
                        debug.println( 3, "Last packet. No ack." );
                        try {
                            sendPacket(  (DatagramPacket) packets.get( currentNum ),
                                         received.intValue() );
                        } catch ( Exception e ) {
                            debug.println( 3, "Sending last packet caught: " + e );
                        }
                        // we have sent all packets to this port, not expecting anymore response
                        portToPacketNumMap.remove( received );
                    }
                    // tell whoever changed the monitor, to monitor it again while
                    // we send a packet. It will also wait on this lock for
                    // us to be finished sending a packet and waiting again
                    monitor[0] = 0;
                    monitor.notify();
                }
            }
            debug.println( 2, "Completed AcknowledgingSender with cookie {0}", cookie );
        }
    }

    /**
     * Receives ACKs on the ack socket and passes the port of the
     * acknowledging client to the monitor registered for the cookie.
     */
    static class AckNotifier implements Runnable {
        public void run() {
            while( true ) {
                try {
                    // receive() truncates ACK datagrams longer than 40 bytes, so the newline must
                    // fall within the first 40 bytes.
                    byte[] data = new byte[ 40 ];
                    DatagramPacket p = new DatagramPacket( data,
                                                           data.length );
                    ackSocket.receive( p );
                    data = p.getData();
                    String pckt = new String( data );

                    // The cookie is the text from index 4 up to the first newline. If an ACK has
                    // no newline, or its cookie has no monitor, an exception is raised; the catch
                    // below logs it and the ACK is ignored.
                    String cookie = pckt.substring( 4,
                                                    pckt.indexOf("\n") );

                    debug.println( 3, "Received ACK for cookie " + cookie );
                    int monitor[] = (int[]) cookieToMonitorMap.get( cookie );

                    synchronized( monitor ) {
                        // Only one ACK can be handed over at a time. A nonzero slot means the
                        // AcknowledgingSender has not yet consumed the previous port, so this
                        // thread waits until the sender resets it to 0.
                        while( monitor[0] != 0 ) {
                            try {
                                monitor.wait();
                            } catch ( InterruptedException ie ) {
                                debug.exception( 1, ie );
                            }
                        }
                        // The ACK's source port is what the sender looks up in its port map, so a
                        // client must acknowledge from the same port it was registered with.
                        monitor[0] = p.getPort();
                        // We have noted what port which responded, now tell our
                        // listener he can send, and we'll block until he can receive

                        monitor.notify();
                    }
                } catch ( Exception e ) {
                    debug.exception( 1, e );
                }
            }
        }
    }

    private void fireNumberUnregistered( String address ) {
        for ( Iterator i = listeners.iterator(); i.hasNext(); ) {
            WmaServerListener current = (WmaServerListener) i.next();
            current.phoneNumberUnregistered( address );
        }
    }

    private void fireNumberRegistered( String address ) {
        for ( Iterator i = listeners.iterator(); i.hasNext(); ) {
            WmaServerListener current = (WmaServerListener) i.next();
            current.phoneNumberRegistered( address );
        }
    }

    /**
     * Skips numbers already in use and post-increments, so the next call starts after the number
     * returned. For example, with 123456789 taken, this returns "123456790" and leaves 123456791.
     */
    private String getNewPhoneNumber() {
        while ( usedNums.contains( String.valueOf( phoneNumber ) ) ) {
            phoneNumber++;
        }
        String toBeReurned = String.valueOf( phoneNumber++ );
        usedNums.add( toBeReurned );
        return toBeReurned;
    }


    public String allocatePhoneNumber() {
        String address = getNewPhoneNumber();
        fireNumberRegistered( address );
        return address;
    }

    /**
     * If the number is taken, a fresh one is returned instead, so callers must use the return
     * value.
     */
    public String allocatePhoneNumber( String number ) {
        if ( usedNums.contains( number ) ) {
            return allocatePhoneNumber();
        }

        usedNums.add( number );
        fireNumberRegistered( number );
        return number;
    }

    public Set<String> getPhoneNumbers() {
        return (Set) usedNums.clone();
    }

    /**
     * Listeners are notified even when the number was not in use.
     */
    public void freePhoneNumber( String number ) {
        usedNums.remove( number );
        fireNumberUnregistered( number );
    }

    public void addWmaServerListener( WmaServerListener listener ) {
        listeners.add( listener );
    }

    public void removeWmaServerListener( WmaServerListener listener ) {
        listeners.remove( listener );
    }

    /**
     *  A new device with this ID has just registered itself.
     *  Give it a phone number and register its port.
     */
    public void registeredDevice( int aPort ){
        LOGGER.info("Allocating phone number for device with ID " + aPort);
        String phoneNumber = toPhoneNumber (aPort);
        LOGGER.info("Allocated phone number " + phoneNumber);
        try{
            // Needs setDeviceConnectionManager to have been called first; any failure here is only
            // logged.
            WmaClientInterface deviceClient =
                (WmaClientInterface)
                    deviceConnectionManager.openDeviceConnection(aPort)
                         .findObject(WmaClientInterface.class, "WmaClientBridge");
            deviceClient.setPhoneNumber(phoneNumber);
            int port = deviceClient.getPort();
            LOGGER.info("Client port: " + port);
            // registerClient's result is not checked; the port and type are set either way. Until
            // the type is set, getClientType throws for this number.
            registerClient(phoneNumber);    //register phone number.
            setClientPort(phoneNumber, port);   //associate port to phone number
            setClientType(phoneNumber, 3);
        }catch(Exception e){
            LOGGER.error(e, e);
        }
    }

    public void unregisteredDevice( int aPort ){
        LOGGER.info("Deallocating phone number for device with ID " + aPort);
        // Only computes and logs the number; the client's port and type entries stay in place.
        String phoneNumber = toPhoneNumber (aPort);
        LOGGER.info("Deallocated phone number " + phoneNumber);
    }

    /**
     * Sets the port this client's messages will be sent to.
     */
    public synchronized void setClientPort( String phoneNumber, int port ) {
        debug.println( 4, "Setting client " + phoneNumber + " port to " + port );
        synchronized ( WmaServer.class ) {
            clientPorts.put( phoneNumber, new Integer(port) );
        }
    }

    /**
     * Sets the client's type.
     */
    public synchronized void setClientType( String destination, int type ) {
        debug.println( 4, "Setting client " + destination  + " type to " + type );
        synchronized ( WmaServer.class ) {
            clientTypes.put( destination, new Integer(type) );
        }
    }

    /**
     * Derived from the device ID alone and independent of usedNums; for example, ID 5 gives
     * "+123456794".
     */
    private String toPhoneNumber( int port ) {
        return "+" + (123456789 + port);
    }

}
