package com.sun.kvem.midp.io.j2se.wma.client;

/**
 * The device's WMA client as the WMA server reaches it (object "WmaClientBridge"): it takes the
 * device's phone number and tells the client's port. The inbox given to it receives the messages
 * that arrive.
 */
public class WMAClientBridge implements WMAClientBridgeMBean {

    /**
     * The messages of the inbox, as the device's applications read them.
     */
    public interface WMAInboxAccessor {
        int getMessagesCount();

        String getMessageSignature(int inboxIndex);

        byte[] getMessagePayload(int inboxIndex);
    }

    private WmaClient client;

    public void setClient(WmaClient client) {
        this.client = client;
    }

    public WmaClient getClient() {
        return client;
    }

    public void setInbox(WMAInboxAccessor inbox) {
        if (inbox instanceof WmaClient.MessageListener) {
            client.addMessageListener((WmaClient.MessageListener) inbox);
        }
    }

    public void setPhoneNumber(String phoneNumber) {
        client.setPhoneNumber(phoneNumber);
    }

    public int getPort() {
        return client.getPort();
    }
}
