package com.sun.spot.peripheral;

/**
 * Stand-in (stubs/) for the SunSPOT library's error of a base station that cannot be used.
 */
public class SpotFatalException extends RuntimeException {
    public SpotFatalException(String message) {
        super(message);
    }
}
