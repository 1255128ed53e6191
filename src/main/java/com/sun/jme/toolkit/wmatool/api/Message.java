package com.sun.jme.toolkit.wmatool.api;

/**
 * A WMA message: who sent it and when.
 */
public interface Message {

    String getSourcePhoneNumber();

    long getTimeStamp();
}
