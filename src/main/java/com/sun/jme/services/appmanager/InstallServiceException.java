package com.sun.jme.services.appmanager;

import com.sun.jme.remoting.CommException;
import com.sun.jme.remoting.DataRecv;
import com.sun.jme.remoting.DataSend;
import com.sun.jme.remoting.SerializableObject;

/**
 * Exception class for installation service exception.
 */
public class InstallServiceException extends AppManagerServiceException
                                     implements SerializableObject {

    /** Reason of exception. */
    private int reason = -1;

    /** Extra data. */
    private String extraData = null;

    /**
     * Default constructor.
     */
    public InstallServiceException() {
    }

    /**
     * Constructor with description.
     *
     * @param description the description
     */
    public InstallServiceException(String description) {

        super(description);
    }

    /**
     * Constructor with reason of exception and extra data.
     *
     * @param reason the reason of exception
     * @param extraData the extra data
     */
    public InstallServiceException(int reason, String extraData) {

        // This constructor leaves the description at the superclass default, while the other two
        // constructors leave reason at -1.
        this.reason = reason;
        this.extraData = extraData;
    }

    /**
     * Get the reason of this service exception.
     *
     * @return the reason of exception
     */
    public int getReason() {

        // Returns -1 unless the two-argument constructor or recvObject set it.
        return reason;
    }

    /**
     * Get extra data carried by this service exception.
     *
     * @return extra data carried by this service exception
     */
    public String getExtraData() {

        return extraData;
    }

    /**
     * Server-side method. Use DataSend to serialize this object.
     *
     * @param output the DataSend instance to use
     *
     * @exception CommException thrown if an exception occurs
     * while using DataSend
     */
    @Override
    public void sendObject(DataSend output) throws CommException {

        // Superclass fields go first, then reason, then extraData; recvObject reads in exactly
        // this order, so both methods must change together.
        super.sendObject(output);
        output.sendInt(getReason());
        output.sendString(getExtraData());
    }

    /**
     * Client-side code. Use DataRecv to de-serialize this object.
     *
     * @param input the DataRecv instance to use
     *
     * @exception CommException thrown if an exception occurs
     * while using DataRecv
     */
    @Override
    public void recvObject(DataRecv input) throws CommException {

        super.recvObject(input);
        // Mirrors the order in sendObject; reading out of order would misassign the int and the
        // string.
        reason = input.recvInt();
        extraData = input.recvString();
    }
}
