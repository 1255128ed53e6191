/*
 * An installation failure exception that carries, beside its message, an integer reason code and
 * an extra string, both fixed by the constructor.
 */
package com.sun.jme.toolkit.device.appmanager;

public class InstallException extends AppManagerException {
    
    private int reason = -1;  
    private String extraData = null;
    
    public InstallException(String message, int reason, String extraData) {        
        super(message);        
        this.reason = reason;
        this.extraData = extraData;
    }
    
    public int getReason() {
        return reason;
    }
    
    /**
     * May return null if the thrower passed none.
     */
    public String getExtraData() {
        return extraData;
    }     
}
