/*
 * Converts a service-side install failure into the toolkit's InstallException, carrying over its
 * message, reason and extra data unchanged.
 */
package com.sun.jme.toolkit.bridge.midletmanager;

import com.sun.jme.services.appmanager.InstallServiceException;
import com.sun.jme.toolkit.device.appmanager.InstallException;

public  class WrapperInstallException extends InstallException {
    public WrapperInstallException(InstallServiceException e) {
        super(e.getMessage(), e.getReason(), e.getExtraData());
    }
}
