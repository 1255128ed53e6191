package com.sun.kvem.midp.io.j2se.wma.common;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One WMA datagram as the WMA server and the devices' WMA clients exchange it: header lines
 * <code>Name: value</code>, each ended by a new line, an empty line, then the data. The segments
 * of a multipart message share their <code>Date</code> header; <code>Total-Size</code> gives the
 * size of the whole data.
 */
public class DatagramRecord {

    private static final String CHARSET = "UTF-8";

    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    private byte[] data = new byte[0];

    /**
     * Reads the headers and the data of a received datagram.
     *
     * @param buf the datagram's bytes
     * @param len the number of bytes received
     */
    public void parseData(byte[] buf, int len) {
        headers.clear();
        int start = 0;
        int end;
        while ((end = indexOf(buf, len, start)) > start) {
            String line = text(buf, start, end - start);
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            start = end + 1;
        }
        // no empty line: all was headers
        start = end < 0 ? len : end + 1;
        data = new byte[len - start];
        System.arraycopy(buf, start, data, 0, data.length);
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Puts the data of the previous segments of the same message before this one's.
     *
     * @param previous the segments received before, or null for the first
     * @return true when the data has the message's whole size (<code>Total-Size</code>)
     */
    public boolean addData(DatagramRecord previous) {
        if (previous != null) {
            byte[] all = new byte[previous.data.length + data.length];
            System.arraycopy(previous.data, 0, all, 0, previous.data.length);
            System.arraycopy(data, 0, all, previous.data.length, data.length);
            data = all;
        }
        String total = getHeader("Total-Size");
        return total == null || data.length >= Integer.parseInt(total);
    }

    /**
     * @return the headers, the empty line and the data, as they are sent
     */
    public byte[] getFormattedData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(headerText().getBytes(CHARSET));
            out.write('\n');
            out.write(data);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    public String toString() {
        return headerText() + "[" + data.length + " bytes]";
    }

    private String headerText() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            text.append(header.getKey()).append(": ").append(header.getValue()).append('\n');
        }
        return text.toString();
    }

    private static int indexOf(byte[] buf, int len, int from) {
        for (int i = from; i < len; i++) {
            if (buf[i] == '\n') {
                return i;
            }
        }
        return -1;
    }

    private static String text(byte[] buf, int offset, int length) {
        try {
            return new String(buf, offset, length, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
