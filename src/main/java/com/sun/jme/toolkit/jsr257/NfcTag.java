package com.sun.jme.toolkit.jsr257;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A contactless tag, described in XML: <code>&lt;tag type="TYPE" uid="HEX"&gt;</code> with its
 * records <code>&lt;record type="MIME"&gt;content&lt;/record&gt;</code>. An attached tag is in
 * the device's field.
 */
public class NfcTag {
    private final int id;
    private final String name;
    private final String type;
    private final String uid;
    private final List<String[]> records = new ArrayList<String[]>();
    private boolean attached;

    private NfcTag(int id, String name, String type, String uid) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.uid = uid;
    }

    /**
     * @throws IllegalArgumentException when the description is no tag or has no uid
     */
    public static NfcTag createInstance(int id, String name, XmlParser parser) {
        Element root = parser.getRoot();
        if (!root.getTagName().equals("tag") || root.getAttribute("uid").isEmpty()) {
            throw new IllegalArgumentException("No <tag uid=\"...\"> in the description of " + name);
        }
        NfcTag tag = new NfcTag(id, name, root.getAttribute("type").isEmpty() ? "NDEF" : root.getAttribute("type"),
                root.getAttribute("uid"));
        NodeList records = root.getElementsByTagName("record");
        for (int i = 0; i < records.getLength(); i++) {
            Element record = (Element) records.item(i);
            tag.records.add(new String[] {record.getAttribute("type"), record.getTextContent().trim()});
        }
        return tag;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return name + " (" + type + ", " + uid + ")";
    }

    public synchronized boolean isAttached() {
        return attached;
    }

    public synchronized void setAttached(boolean attached) {
        this.attached = attached;
    }

    /**
     * @return the tag as the device reads it: type, uid, then each record's type and content
     */
    public String getData() {
        StringBuilder data = new StringBuilder(type).append(';').append(uid);
        for (String[] record : records) {
            data.append(';').append(record[0]).append(':').append(record[1]);
        }
        return data.toString();
    }

    public String toString() {
        StringBuilder text = new StringBuilder(getTitle());
        for (String[] record : records) {
            text.append("\n  ").append(record[0]).append(": ").append(record[1]);
        }
        return text.toString();
    }
}
