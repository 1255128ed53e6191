/*
 * Callback contract for parties told when a product instance appears or disappears at a device
 * address, and asked which device ID they assigned to it.
 */
package com.sun.jme.toolkit.devicedetection.odt;

import com.sun.jme.services.productdesc.ProductDescriptor;
import com.sun.jme.services.productdesc.ProductInstanceId;
import com.sun.jme.toolkit.devicedetection.api.DeviceAddress;

public interface OdtDetectorClient {
    public void productDetected(ProductInstanceId productInstanceId, ProductDescriptor productDescriptor,
            OdtProductAddress productAddress);

    public void productRemoved(ProductInstanceId productInstanceId, DeviceAddress deviceAddress);

    /**
     * Returning -1 means this client assigned no device to the product.
     */
    public int getAssignedDeviceId(ProductInstanceId productInstanceId, DeviceAddress deviceAddress);
}
