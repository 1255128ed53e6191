package com.sun.jme.toolkit.devicedetection.rmi;

import com.sun.jme.toolkit.devicedetection.api.AutomaticDeviceTypeDetector;
import com.sun.jme.toolkit.devicedetection.api.DetectionProcessNotifier;

/**
 * Management interface of AutoDevTypeDetectorImpl.
 */
public interface AutoDevTypeDetectorImplMBean extends AutomaticDeviceTypeDetector, DetectionProcessNotifier {
}
