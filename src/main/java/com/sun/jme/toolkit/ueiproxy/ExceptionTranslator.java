package com.sun.jme.toolkit.ueiproxy;

import com.sun.jme.toolkit.device.appmanager.InstallException;

/**
 * The user's message for a failed installation, from the reason the device gave.
 */
public final class ExceptionTranslator {
    /** The descriptor or the JAR of the suite cannot be read. */
    public static final int JAD_NOT_FOUND = 1;
    /** The suite is installed already and no update was asked for. */
    public static final int ALREADY_INSTALLED = 2;

    private ExceptionTranslator() {
    }

    public static String messageForInstallException(InstallException e) {
        return messageForInstallException(e, true);
    }

    /**
     * @param withExtraData whether the message names what the reason is about (the file, the
     *            suite)
     */
    public static String messageForInstallException(InstallException e, boolean withExtraData) {
        String message;
        switch (e.getReason()) {
            case JAD_NOT_FOUND:
                message = "The application descriptor or its JAR cannot be read";
                break;
            case ALREADY_INSTALLED:
                message = "The application is already installed";
                break;
            default:
                message = "The installation failed (reason " + e.getReason() + ")";
                break;
        }
        String extraData = e.getExtraData();
        if (withExtraData && extraData != null && extraData.length() > 0) {
            message += ": " + extraData;
        }
        return message;
    }
}
