/*
 * Holds one part of a multimedia message: its content bytes with MIME type, content ID, content
 * location and text encoding, all fixed at construction.
 */
package com.sun.jme.toolkit.wmatool.api;

/**
 * One part of a multimedia message.
 */
public class MessagePart {

    private final String mimeType;

    private final String contentId;

    private final String contentLocation;

    private final String encoding;

    private final byte[] content;

    public MessagePart(byte[] content, String mimeType, String contentId, String contentLocation, String encoding) {
        // The array is kept as passed, not copied, so later changes to it show in getContent and
        // getLength.
        this.content = content;
        this.mimeType = mimeType;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
        this.encoding = encoding;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getContentId() {
        return contentId;
    }

    public String getContentLocation() {
        return contentLocation;
    }

    /**
     * @return the character encoding of a text part, or null
     */
    public String getEncoding() {
        return encoding;
    }

    public byte[] getContent() {
        return content;
    }

    public int getLength() {
        // Same as getContent().length.
        return content.length;
    }
}
