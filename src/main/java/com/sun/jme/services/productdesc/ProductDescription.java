package com.sun.jme.services.productdesc;

import com.sun.jme.remoting.CommException;

/**
 * What a device running the on-device agent says of itself.
 */
public interface ProductDescription {
    ProductDescriptor getDescriptor() throws CommException;

    ProductInstanceId getInstanceId() throws CommException;
}
