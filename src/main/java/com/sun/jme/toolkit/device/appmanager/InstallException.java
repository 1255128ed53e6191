package com.sun.jme.toolkit.device.appmanager;

/**
 * Thrown when installing a MIDlet suite fails. Carries a reason code,
 * optional extra data and, when known, the suite ID.
 */
public class InstallException extends AppManagerException{

    /**
     * Both constructors set reason and extraData. Only the four-argument one sets suiteId, so -1
     * remains when no suite ID was given.
     */
    private int reason = -1;
    private int suiteId = -1;
    private String extraData = null;

    public InstallException(String message, int reason, String extraData) {
	super(message);
	this.reason = reason;
	this.extraData = extraData;
    }
     
    public InstallException(String message, int reason, String extraData, int suiteId) {
	super(message);
	this.reason = reason;
	this.extraData = extraData;
	this.suiteId = suiteId;
     }

    /**
     * Return the persistent storage ID of the MIDlet suite,
     * or -1 if none was given.
     */
    public int getSuiteId() {
        return suiteId;
    }

    public int getReason() {
	return reason;
    }

    /**
     * Holds whatever the constructor received, which may be null.
     */
    public String getExtraData() {
        return extraData;
    }
}
