package com.sun.jme.toolkit.wmatool.impl;

import com.sun.jme.toolkit.wmatool.api.MMS;
import com.sun.jme.toolkit.wmatool.api.MessagePart;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A multimedia message read from the data the WMA server routes: a UTF string (the sender), UTF
 * key and value pairs (<code>To</code>, <code>Cc</code>, <code>Bcc</code> as "; " lists,
 * <code>Subject</code>, <code>Date</code> in milliseconds) ended by the key <code>nEntries</code>
 * with the number of parts (as text), then each part: UTF MIME type, content ID, content location and
 * encoding (empty for none), an int length and the content.
 */
public class MMSImpl extends SimpleMessage implements MMS {

    private String replyToAppId;

    private String subject;

    private final List<MessagePart> parts = new ArrayList<MessagePart>();

    private final Map<AddressType, List<String>> addresses = new EnumMap<AddressType, List<String>>(AddressType.class);

    public String getReplyToAppId() {
        return replyToAppId;
    }

    public void setReplyToAppId(String replyToAppId) {
        this.replyToAppId = replyToAppId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public List<MessagePart> getParts() {
        return parts;
    }

    public List<String> getAddresses(AddressType type) {
        return addresses.get(type);
    }

    public void parseData(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        String sender = in.readUTF();
        if (getSourcePhoneNumber() == null) {
            setSourcePhoneNumber(sender);
        }
        String key = in.readUTF();
        String value = in.readUTF();
        while (!key.equals("nEntries")) {
            if (key.equals("Subject")) {
                subject = value;
            } else if (key.equals("Date")) {
                setTimeStamp(Long.parseLong(value));
            } else if (key.equals("To") || key.equals("Cc") || key.equals("Bcc")) {
                addresses.put(AddressType.valueOf(key.toUpperCase()), Arrays.asList(value.split("; ")));
            }
            key = in.readUTF();
            value = in.readUTF();
        }
        int count = Integer.parseInt(value);
        parts.clear();
        for (int i = 0; i < count; i++) {
            String mimeType = in.readUTF();
            String contentId = in.readUTF();
            String contentLocation = in.readUTF();
            String encoding = in.readUTF();
            byte[] content = new byte[in.readInt()];
            in.readFully(content);
            parts.add(new MessagePart(content, mimeType, contentId, contentLocation, encoding.isEmpty() ? null : encoding));
        }
    }
}
