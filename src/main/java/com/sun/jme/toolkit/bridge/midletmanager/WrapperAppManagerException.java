package com.sun.jme.toolkit.bridge.midletmanager;

import com.sun.jme.services.appmanager.AppManagerServiceException;
import com.sun.jme.toolkit.device.appmanager.AppManagerException;

/**
 * The tool's form of a failure of the device's application manager.
 */
public class WrapperAppManagerException extends AppManagerException {
    public WrapperAppManagerException(AppManagerServiceException e) {
        super(e.getMessage());
    }
}
