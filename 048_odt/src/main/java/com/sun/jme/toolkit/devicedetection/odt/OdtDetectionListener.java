package com.sun.jme.toolkit.devicedetection.odt;

/**
 * Monitors the arrival and removal of ODT-supporting products.
 *
 */
public interface OdtDetectionListener {

    /**
     * ODT-supporting product is detected.
     * @param detectionResult detection result as the product is detected
     */
    void productDetected(OdtDetectionResult detectionResult);

    /**
      * ODT-supporting device is removed.
      * @param detectionResult detection result as the product is removed
      */
    void productRemoved(OdtDetectionResult detectionResult);
}
