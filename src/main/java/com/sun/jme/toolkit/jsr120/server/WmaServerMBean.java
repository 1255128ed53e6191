/*
 * Interface through which other processes reach the WMA server. It hands out and frees phone
 * numbers, registers WmaServerListener instances to be told of them, and records each client's
 * port and type.
 */
package com.sun.jme.toolkit.jsr120.server;

import com.sun.jme.toolkit.jsr120.shared.WmaServerListener;

import java.util.Set;

/**
 * The WMA server as the other processes reach it.
 */
public interface WmaServerMBean {

    String allocatePhoneNumber();

    String allocatePhoneNumber(String number);

    Set<String> getPhoneNumbers();

    void freePhoneNumber(String number);

    void addWmaServerListener(WmaServerListener listener);

    void removeWmaServerListener(WmaServerListener listener);

    void setClientPort(String phoneNumber, int port);

    void setClientType(String destination, int type);
}
