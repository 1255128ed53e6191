package com.sun.jme.toolkit.jsr120.shared;

/**
 * The WMA client of a device, as the WMA server sees it when the device registers.
 */
public interface WmaClientInterface {

    /**
     * Gives the device its phone number.
     */
    void setPhoneNumber(String phoneNumber);

    /**
     * @return the UDP port the client receives its messages on
     */
    int getPort();
}
