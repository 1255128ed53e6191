package com.sun.jme.toolkit.deviceadapter.cdcemulator;

import com.sun.jme.toolkit.deviceadapter.genericemulator.DefaultDeviceClassAdapter;

public final class CdcAdapter extends DefaultDeviceClassAdapter {
	/**
	 * _devicetype is ignored, so any value leaves this adapter unchanged.
	 */
	public void init(int _devicetype) {
        // No device class specific initialization is needed.
    }	
}
