/*
 * Reports vibration and alert-sound requests as text through one static printer shared by all
 * instances, so setMessagePrinter must run before any request; every request method returns true.
 */
package com.sun.kvem.midp;

import com.sun.jme.toolkit.util.MessagePrinter;

/**
 * Reports vibration and alert sound requests as messages through the
 * configured message printer.
 */
public class MediaBridge implements MediaBridgeMBean {
    private static MessagePrinter messagePrinter;

    public static void setMessagePrinter(
            final MessagePrinter messagePrinter) {
        MediaBridge.messagePrinter = messagePrinter;
    }

    @Override
    public boolean vibrate(final int duration) {
        return playVibrationSound(duration);
    }

    public static boolean playVibrationSound(final int duration) {
        // Only a duration of exactly 0 prints "off"; any other value, negative included, prints
        // "on".
        messagePrinter.printMessage(String.format("Vibration is %s",
                (duration == 0) ? "off" : "on"));
        return true;
    }

    public static boolean playAlertSound(final int id) {
        // The id is printed as a number without any check.
        messagePrinter.printMessage(String.format(
                "Play alert sound type %d", id));
        return true;
    }

}
