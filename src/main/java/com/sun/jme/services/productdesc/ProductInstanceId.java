/*
 * Carries one device's identity as a single string. It is sent and received as that string, and it
 * compares and hashes by it.
 */
package com.sun.jme.services.productdesc;

import com.sun.jme.remoting.CommException;
import com.sun.jme.remoting.DataRecv;
import com.sun.jme.remoting.DataSend;
import com.sun.jme.remoting.SerializableObject;

/**
 * The identity of one product instance (one device). It is its text.
 */
public class ProductInstanceId implements SerializableObject {
    private String value;

    public ProductInstanceId() {
    }

    public ProductInstanceId(String value) {
        this.value = value;
    }

    public void sendObject(DataSend out) throws CommException {
        out.sendString(value);
    }

    /**
     * Replaces value with the string read from the stream, which fills an instance made by the
     * no-argument constructor.
     */
    public void recvObject(DataRecv in) throws CommException {
        value = in.recvString();
    }

    @Override
    public boolean equals(Object other) {
        // A null value is compared and hashed as the text null, so two empty instances are equal
        // and hash alike.
        return other instanceof ProductInstanceId && String.valueOf(value).equals(String.valueOf(((ProductInstanceId) other).value));
    }

    @Override
    public int hashCode() {
        return String.valueOf(value).hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
