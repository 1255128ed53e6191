package com.sun.jme.toolkit.ueiproxy;

/**
 * A command of the emulator failed; the formatted message tells the user why, with its causes.
 */
public class UeiProxyException extends Exception {

    public UeiProxyException(String message) {
        super(message);
    }

    public UeiProxyException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message and, on lines of their own, the messages of its causes.
     */
    public String getFormattedMessage() {
        StringBuilder text = new StringBuilder(String.valueOf(getMessage()));
        for (Throwable cause = getCause(); cause != null; cause = cause.getCause()) {
            if (cause.getMessage() != null && cause.getMessage().length() > 0) {
                text.append(System.getProperty("line.separator")).append(cause.getMessage());
            }
        }
        return text.toString();
    }
}
