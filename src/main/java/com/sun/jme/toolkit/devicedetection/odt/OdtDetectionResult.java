package com.sun.jme.toolkit.devicedetection.odt;

import com.sun.jme.remoting.Version;
import com.sun.jme.services.productdesc.ProductDescriptor;
import com.sun.jme.services.productdesc.ProductInstanceId;

/**
 * Provides the detection result of a ODT-supporting product.
 *
 */
public final class OdtDetectionResult {

    private final long timestamp;
    private final ProductInstanceId productInstanceId;
    private final ProductDescriptor productDescriptor;
    private final Version odtVersion;
    private final OdtProductAddress productAddress;

    /**
     * Values are stored as given, without null checks. All fields are final and there are no
     * setters, so one instance can be handed to every listener and kept in both of the detector's
     * maps.
     */
    public OdtDetectionResult(long timestamp, ProductInstanceId productInstanceId,
                       ProductDescriptor productDescriptor,
                       Version odtVersion,
                       OdtProductAddress productAddress) {
        this.timestamp = timestamp;
        this.productInstanceId = productInstanceId;
        this.productDescriptor = productDescriptor;
        this.odtVersion = odtVersion;
        // The detector's invalidate uses this address to remove the matching entry from its
        // per-port map.
        this.productAddress = productAddress;
    }

    /**
     * Obtains the product instance id of a detected ODT-supporting product.
     */
    /** @return when the product was detected (milliseconds) */
    public long getTimestamp() {
        return timestamp;
    }

    public ProductInstanceId getProductInstanceId() {
        return productInstanceId;
    }

    /**
     * Obtains the product descriptor of a detected ODT-supporting product.
     */
    public ProductDescriptor getProductDescriptor() {
        return productDescriptor;
    }

    /**
     * Obtains the ODT version of a detected ODT-supporting product.
     */
    public Version getOdtVersion() {
        return odtVersion;
    }

    /**
     * Obtains the product address of a detected ODT-supporting product.
     */
    public OdtProductAddress getProductAddress() {
        return productAddress;
    }
}
