package com.sun.jme.toolkit.jsr120.shared;

/**
 * Told when the WMA server gives out or takes back a phone number.
 */
public interface WmaServerListener {

    void phoneNumberRegistered(String phoneNumber);

    void phoneNumberUnregistered(String phoneNumber);
}
