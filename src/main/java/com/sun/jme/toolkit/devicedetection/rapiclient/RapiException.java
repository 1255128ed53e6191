package com.sun.jme.toolkit.devicedetection.rapiclient;

/**
 * Indicates a problem with RAPI interaction.
 */
@SuppressWarnings("serial")
class RapiException extends Exception {

    /**
     * Constructor.
     */
    public RapiException() {

        // Declared by RapiClientService's native methods; RapiClientService catches it and only
        // logs it.
        super();
    }

    /**
     * Constructor.
     * @param message A human-readable exception message.
     */
    public RapiException(final String message) {

        super(message);
    }
}
