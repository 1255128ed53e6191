/*
 * Turns emulator input (key presses, pen actions, locale changes and system requests) into
 * four-int event arrays and queues them through the inherited queueEvent. The static getEvents
 * hands queued arrays to callers through the inherited takeEvent. Both static entry points go
 * through the static instance, which each construction overwrites, so an EventBridge must exist
 * before they are used. Slot 0 of each array holds a CLDC event type, slot 1 a key code or system
 * subtype, and slots 2 and 3 coordinates or extra data.
 */
package com.sun.kvem.midp;

import com.sun.jme.emulator.events.EventDataProviderManager;
import com.sun.jme.emulator.events.GenericEventManager;
import com.sun.jme.emulator.events.spi.EventManagerSpi;

import java.awt.event.MouseEvent;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

/**
 * <p/>
 * Bridges the communication between the events and cldc.
 */
public class EventBridge extends GenericEventManager implements EventManagerSpi, EventBridgeMBean {
    private static final Logger LOGGER = Logger.getLogger(EventBridge.class);

    private EventDataProviderManager eventDataProviderManager;
    /**
     * Set by the constructor; getEvents and getExternalEventData throw NullPointerException if no
     * EventBridge has been constructed.
     */
    static private EventBridge instance;

    /**
     * Subtypes for the second slot of CLDC_EVENT_SYSTEM arrays.
     */
    static final int SUSPEND_ALL = 1;
    static final int RESUME_ALL = 2;
    static final int SHUTDOWN = 3;
    static final int SUSPEND_CURRENT = 4;
    static final int RESUME_PREVIOUS = 5;
    static final int KILL_CURRENT = 6;
    static final int CHANGE_LOCALE = 7;
    static final int SWITCH_STATE = 8;
    static final int ROTATE = 9;
    /**
     * With this at 0, injectKeyEvent uses the raw code for every positive key code and the key
     * code itself for zero or negative ones.
     */
    static final int MAX_KEY_CODE = 0;

    /* const int */
    static final int CLDC_EVENT_INVALID = -2;
    /**
     * Event types for the first slot of each queued array.
     */
    static final int CLDC_EVENT_STOP = -1;
    static final int CLDC_EVENT_KEYDOWN = 0;
    static final int CLDC_EVENT_KEYUP = 1;
    static final int CLDC_EVENT_KEYREPEAT = 2;
    static final int CLDC_EVENT_PENDOWN = 3;
    static final int CLDC_EVENT_PENUP = 4;
    static final int CLDC_EVENT_PENMOVE = 5;
    static final int CLDC_EVENT_TIMER = 6;
    static final int CLDC_EVENT_COMMAND = 7;
    static final int CLDC_EVENT_REPAINT = 8;
    static final int CLDC_EVENT_KEYTYPED = 9;
    static final int CLDC_EVENT_MMEOM = 10;
    static final int CLDC_EVENT_SYSTEM = 11;


    public EventBridge() {
        EventBridge.instance = this;
    }

    public void setEventDataProviderManager(EventDataProviderManager eventDataProviderManager) {
        this.eventDataProviderManager = eventDataProviderManager;
    }

    /**
     * Does nothing; the instance is registered by the constructor instead.
     */
    public static void initialize() {
    }

    public static int[] getEvents(boolean blocking, long time) {
        return instance.takeEvent(blocking, time);
    }

/**
 * Determines if network monitoring should be enabled
 *
 * @return true if system property netmon.enabled is true
 */
    public static boolean isNetworkMonitorActive() {
        boolean result = Boolean.getBoolean("netmon.enabled");
        LOGGER.debug("NetworkMonitorActive netmon.enabled:" + result);
        return result;
    }

    /**
     * setEventDataProviderManager must have been called on the instance first, or this throws
     * NullPointerException.
     */
    public static String getExternalEventData(String type) {
        return instance.eventDataProviderManager.getEventData(type);
    }

    /**
     * Only keyCode and rawCode are passed on; the other arguments are ignored, as in the repeat
     * and release variants.
     */
    public void injectKeyPressedEvent(boolean translated, int keyCode, int rawCode, int modifiers, int scanCode) {
        injectKeyEvent(CLDC_EVENT_KEYDOWN, keyCode, rawCode);
    }

    public void injectKeyRepeatedEvent(boolean translated, int keyCode, int rawCode, int modifiers, int scanCode) {
        injectKeyEvent(CLDC_EVENT_KEYREPEAT, keyCode, rawCode);
    }

    public void injectKeyReleasedEvent(boolean translated, int keyCode, int rawCode, int modifiers, int scanCode) {
        injectKeyEvent(CLDC_EVENT_KEYUP, keyCode, rawCode);
    }

    private void injectKeyEvent(int eventType, int kcode, int rcode) {
        int code;
        // Example: kcode 65 with rcode 97 queues 97, while kcode -5 queues -5.
        if (kcode > MAX_KEY_CODE) {
            code = rcode;
        } else {
            code = kcode;
        }

        // Codes equal to 0xFFFF are dropped and nothing is queued.
        if (code == 0xFFFF) {
            return;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("injectKeyEvent type:" + eventType + " keyCode:" + code);
        }
        instance.queueEvent(new int[]{eventType, code, 0, 0});
    }

    public void penDown(int x, int y, MouseEvent pressedEvent) {
        LOGGER.debug("Mouse click at (" + x + "," + y + ")");
        injectMouseEvent(x, y, CLDC_EVENT_PENDOWN);
    }

    public void penUp(int x, int y, MouseEvent releasedEvent) {
        LOGGER.debug("Mouse release at (" + x + "," + y + ")");
        injectMouseEvent(x, y, CLDC_EVENT_PENUP);
    }

    public void penMove(int x, int y, MouseEvent dragEvent) {
        LOGGER.debug("Mouse move at (" + x + "," + y + ")");
        injectMouseEvent(x, y, CLDC_EVENT_PENMOVE);
    }

    public void localeChanged(String language, String country) {
        LOGGER.debug("Locale changed to " + language + (country != null ? "_" + country : ""));
        // A null language throws NullPointerException here; a wrong length throws before anything
        // is queued.
        if (!(language.length() == 2 && (country == null || country.length() == 2))) {
            throw new IllegalArgumentException("Wrong code length");
        }
        int data1 = encodeCharacters(language);
        // A null country is encoded as the empty string, giving 0.
        int data2 = encodeCharacters(country != null ? country : "");

        injectSystemEvent(CHANGE_LOCALE, data1, data2);

    }

    /**
     * Packs the bytes big-endian into one int, e.g. "en" gives (0x65 << 8) | 0x6E = 0x656E =
     * 25966; beyond four bytes the leading ones are shifted out.
     */
    private int encodeCharacters(String str) {
        byte[] bytes;
        try {
            bytes = str.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset.
            bytes = str.getBytes();
        }
        int code = 0;
        for (byte b : bytes) {
            // Masking with 0xFF keeps bytes of 0x80 and above from sign-extending over earlier
            // bytes.
            code = (code << 8) | (b & 0xFF);
        }
        return code;
    }

    private void injectMouseEvent(int x, int y, int eventType) {
        // Mouse arrays carry no code: {type, 0, x, y}.
        queueEvent(new int[]{eventType, 0, x, y});
    }

    public void injectShutdownEvent() {
        LOGGER.debug("Injecting SHUTDOWN event");
        injectSystemEvent(SHUTDOWN);
    }

    /**
     * Resumes every application of the VM.
     */
    public void injectResumeEvent() {
        injectSystemEvent(RESUME_ALL);
    }

    public void injectSwitchStateEvent(int state) {
        LOGGER.debug("Injecting switch state event event (" + CLDC_EVENT_SYSTEM + ", " + SWITCH_STATE + ", " + state + ", 0)");
        injectSystemEvent(SWITCH_STATE, state, 0);

    }

    public void injectRotateEvent(int orientation) {
        LOGGER.debug("Injecting rotate event event (" + CLDC_EVENT_SYSTEM + ", " + ROTATE + ", " + orientation + ", 0)");
        injectSystemEvent(ROTATE, orientation, 0);
    }

    /**
     * The event's code, with the subscriber in the first data slot.
     */
    public void injectSubscriberEvent(int subscriberId, int code) {
        // The code argument becomes the system subtype in slot 1.
        injectSystemEvent(code, subscriberId, 0);
    }

    /**
     * The event's code, with the access point in the first data slot.
     */
    public void injectAccessPointEvent(int accessPointId, int event) {
        injectSystemEvent(event, accessPointId, 0);
    }

    public void injectSystemEvent(int type) {
        injectSystemEvent(type, 0, 0);
    }

    /**
     * Every system event shares type CLDC_EVENT_SYSTEM; the type argument fills slot 1.
     */
    public void injectSystemEvent(int type, int i1, int i2) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("!injectSystemEvent " + type + "," + i1 + "," + i2);
        }
        instance.queueEvent(new int[]{CLDC_EVENT_SYSTEM, type, i1, i2});
    }

    /**
     * Empty; queues nothing.
     */
    public void injectJcovEvent() {
    }
}
