/*
 * Unlike a Datagram as javax.microedition.io describes it, writes go to a separate stream that
 * getData and getLength never show, and setData copies the bytes instead of taking the array.
 */
package com.sun.spot.io.j2me.radiogram;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Datagram;

/**
 * Stand-in (stubs/) for a SunSPOT radiogram: the data of one datagram with the address of the
 * SPOT that sent it (or that it goes to), read and written as a data stream.
 */
class Radiogram implements Datagram {
    private String address;
    private byte[] data;
    private int length;
    private DataInputStream in;
    private ByteArrayOutputStream written = new ByteArrayOutputStream();
    private DataOutputStream out = new DataOutputStream(written);

    Radiogram(int size, String address) {
        this.data = new byte[size];
        this.address = address;
        reset();
    }

    /**
     * @return what was written to it since the last reset
     */
    byte[] written() {
        return written.toByteArray();
    }

    public String getAddress() {
        return address;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public int getOffset() {
        return 0;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAddress(Datagram reference) {
        address = reference.getAddress();
    }

    /**
     * Nothing is checked here: a length past the buffer is only cut for reading, while the
     * Datagram interface throws IllegalArgumentException.
     */
    public void setLength(int length) {
        this.length = length;
        in = new DataInputStream(new ByteArrayInputStream(data, 0, length));
    }

    public void setData(byte[] buffer, int offset, int length) {
        data = new byte[length];
        System.arraycopy(buffer, offset, data, 0, length);
        setLength(length);
    }

    /**
     * Length becomes the buffer's size, whereas Datagram's reset zeroes the length, the offset and
     * the read/write pointer.
     */
    public void reset() {
        setLength(data.length);
        written.reset();
    }

    public void readFully(byte[] b) throws IOException { in.readFully(b); }
    public void readFully(byte[] b, int off, int len) throws IOException { in.readFully(b, off, len); }
    public int skipBytes(int n) throws IOException { return in.skipBytes(n); }
    public boolean readBoolean() throws IOException { return in.readBoolean(); }
    public byte readByte() throws IOException { return in.readByte(); }
    public int readUnsignedByte() throws IOException { return in.readUnsignedByte(); }
    public short readShort() throws IOException { return in.readShort(); }
    public int readUnsignedShort() throws IOException { return in.readUnsignedShort(); }
    public char readChar() throws IOException { return in.readChar(); }
    public int readInt() throws IOException { return in.readInt(); }
    public long readLong() throws IOException { return in.readLong(); }
    public float readFloat() throws IOException { return in.readFloat(); }
    public double readDouble() throws IOException { return in.readDouble(); }
    @SuppressWarnings("deprecation")
    public String readLine() throws IOException { return in.readLine(); }
    public String readUTF() throws IOException { return in.readUTF(); }

    public void write(int b) throws IOException { out.write(b); }
    public void write(byte[] b) throws IOException { out.write(b); }
    public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
    public void writeBoolean(boolean v) throws IOException { out.writeBoolean(v); }
    public void writeByte(int v) throws IOException { out.writeByte(v); }
    public void writeShort(int v) throws IOException { out.writeShort(v); }
    public void writeChar(int v) throws IOException { out.writeChar(v); }
    public void writeInt(int v) throws IOException { out.writeInt(v); }
    public void writeLong(long v) throws IOException { out.writeLong(v); }
    public void writeFloat(float v) throws IOException { out.writeFloat(v); }
    public void writeDouble(double v) throws IOException { out.writeDouble(v); }
    public void writeBytes(String s) throws IOException { out.writeBytes(s); }
    public void writeChars(String s) throws IOException { out.writeChars(s); }
    public void writeUTF(String s) throws IOException { out.writeUTF(s); }
}
