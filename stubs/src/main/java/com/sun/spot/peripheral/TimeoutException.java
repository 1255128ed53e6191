package com.sun.spot.peripheral;

import java.io.IOException;

/**
 * Stand-in (stubs/) for the SunSPOT library's timeout of a radiogram receive.
 */
public class TimeoutException extends IOException {
    public TimeoutException(String message) {
        super(message);
    }
}
