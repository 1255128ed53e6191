/*
 * Checks that MediaBridge reports vibration start and stop and an alert sound through the status
 * bar it is given, by capturing what the bar's default message printer receives. The list
 * comparison also fixes the order of the three messages.
 */
package com.sun.kvem.midp;

import static org.junit.Assert.assertEquals;

import com.sun.jme.emulator.ui.frame.StatusBar;
import com.sun.jme.toolkit.util.MessagePrinter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The device's vibration and alerts are told on the status bar.
 */
public class MediaBridgeTest {
    @Test
    public void vibrationAndAlertsAreToldOnTheStatusBar() {
        final List<String> told = new ArrayList<String>();
        StatusBar statusBar = new StatusBar();
        statusBar.setDefaultMessagePrinter(new MessagePrinter() {
            public void printMessage(String message) {
                told.add(message);
            }
        });
        // Set before the calls, so all three messages go through this bar.
        MediaBridge.setMessagePrinter(statusBar);
        new MediaBridge().vibrate(300);
        MediaBridge.playVibrationSound(0);
        MediaBridge.playAlertSound(2);
        assertEquals(Arrays.asList("Vibration is on", "Vibration is off", "Play alert sound type 2"), told);
    }
}
