/*
 * Carries a product description as one string. The string crosses the wire through sendObject and
 * recvObject and is also the basis for equality and hashing.
 */
package com.sun.jme.services.productdesc;

import com.sun.jme.remoting.CommException;
import com.sun.jme.remoting.DataRecv;
import com.sun.jme.remoting.DataSend;
import com.sun.jme.remoting.SerializableObject;

/**
 * The description of a product (device model) running the on-device agent. It is its text.
 */
public class ProductDescriptor implements SerializableObject {
    private String value;

    public ProductDescriptor() {
    }

    public ProductDescriptor(String value) {
        this.value = value;
    }

    public void sendObject(DataSend out) throws CommException {
        out.sendString(value);
    }

    /**
     * Overwrites value in place, so a stub can build an empty instance with the no-argument
     * constructor and fill it here.
     */
    public void recvObject(DataRecv in) throws CommException {
        value = in.recvString();
    }

    @Override
    public boolean equals(Object other) {
        // String.valueOf makes a null value compare and hash as the text null. An empty instance
        // therefore equals new ProductDescriptor(null) without a NullPointerException.
        return other instanceof ProductDescriptor && String.valueOf(value).equals(String.valueOf(((ProductDescriptor) other).value));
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
