package com.sun.jme.toolkit.devicedetection.odt;

import com.sun.jme.services.productdesc.ProductDescriptor;
import com.sun.jme.services.productdesc.ProductInstanceId;

public interface OdtDetectorClient {
    public void productDetected(ProductInstanceId productInstanceId, ProductDescriptor productDescriptor);

    public void productRemoved(ProductInstanceId productInstanceId);

    /**
     * Returns -1 when no device is assigned to the product; reportDeviceStates then skips this
     * client.
     */
    public int getAssignedDeviceId(ProductInstanceId productInstanceId);
}
