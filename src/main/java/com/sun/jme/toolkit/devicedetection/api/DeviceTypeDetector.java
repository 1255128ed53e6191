package com.sun.jme.toolkit.devicedetection.api;

/**Accepts a device address as type <code>DeviceAddress</code>, and is responsible
 * for making attempts to recognize the device type.
 */
public interface DeviceTypeDetector {
    /**Takes a device address and performs the address recognition
     * asynchronously, or synchronously, and recognition results are announced
     * through the <code>DetectionProcessListener</code>.
     * @param async if true perform detection asynchronously
     * @return the status of the detection
     */
    public boolean accept(DeviceAddress da, boolean async, DetectionProcessListener listener);

    /**Remove given device address
     */

    public void remove(DeviceAddress da);
}
