/*
 * Exercises the rules behind the emulator command's handlers without starting an emulator. It
 * covers JDWP option validation in DebugHandler, choosing a MIDlet of a suite by class or display
 * name, and converting between RunOptions and the integer run flags of AppManagerHelper in both
 * directions. It also checks how exceptions are turned into user messages. Each test calls these
 * helpers directly and compares their results with fixed expected values.
 */
package com.sun.jme.toolkit.ueiproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.jme.toolkit.device.appmanager.InstallException;

import java.util.Properties;

import org.junit.Test;

/**
 * The rules under the emulator command's handlers.
 */
public class EmulatorRulesTest {
    /**
     * The arguments are read as key, value pairs; an odd count throws
     * ArrayIndexOutOfBoundsException when the last key looks for its value.
     */
    private static Properties jdwp(String... options) {
        Properties properties = new Properties();
        for (int i = 0; i < options.length; i += 2) {
            properties.setProperty(options[i], options[i + 1]);
        }
        return properties;
    }

    /**
     * Passes only when validation throws IllegalArgumentException. Any other exception fails the
     * test, and a normal return reaches fail with the properties in the message.
     */
    private static void refused(DebugHandler handler, Properties properties) {
        try {
            handler.validateJdwpParameters(properties);
            fail("accepted " + properties);
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void theDebuggerOptionsTakeOnlyTheLocalHostInServerMode() {
        DebugHandler handler = new DebugHandler(null);
        // A suspend value of n is accepted and read back as false, so validation also records the
        // parsed value on the handler.
        handler.validateJdwpParameters(jdwp("address", "localhost:8000", "suspend", "n"));
        assertEquals(false, handler.isSuspend());
        // A remote host passes when server is n, but the same address with server y is refused.
        // Also refused: the dt_shmem transport, a suspend value other than y or n, and options
        // without an address.
        handler.validateJdwpParameters(jdwp("address", "192.0.2.7:8000", "server", "n"));
        refused(handler, jdwp("address", "192.0.2.7:8000", "server", "y"));
        refused(handler, jdwp("address", "8000", "transport", "dt_shmem"));
        refused(handler, jdwp("address", "8000", "suspend", "maybe"));
        refused(handler, jdwp("server", "y"));
    }

    @Test
    public void aMidletIsChosenByItsClassOrItsName() {
        // Class names and display names are parallel arrays, so index 0 pairs game.Chess with
        // Chess.
        MIDletSuiteDescriptor suite = new MIDletSuiteDescriptor("Games", new String[] {"game.Chess", "game.Go"},
                new String[] {"Chess", "Go"}, "Me", "1.0", "", 0, "", 0, null);
        // A class name comes back unchanged, and a display name gives the class at the same index.
        // A name found in neither array gives null.
        assertEquals("game.Go", suite.getClassName("game.Go"));
        assertEquals("game.Chess", suite.getClassName("Chess"));
        assertNull(suite.getClassName("Draughts"));
    }

    @Test
    public void runFlagsAndOptionsConvertBothWays() {
        RunOptions options = new RunOptions();
        options.setSuspend(true);
        options.setProfileSystem(true);
        options.setMemoryMonitor(true);
        // The expected words are fixed values; each one is compared whole, so changing any single
        // flag bit breaks these checks.
        assertEquals(0x20, AppManagerHelper.constructRunFlags(options));
        options.setDebug(true);
        options.setProfile(true);
        assertEquals(0x2f, AppManagerHelper.constructRunFlags(options));
        // The reverse conversion from 0x12 must leave debug and suspend off while turning the
        // network monitor on.
        RunOptions back = AppManagerHelper.constructRunOptions(0x12);
        assertEquals(false, back.isDebug() || back.isSuspend());
        assertEquals(true, back.isNetworkMonitor());
    }

    @Test
    public void errorsTellTheirCausesAndInstallReasons() {
        // getFormattedMessage joins the top message and then each cause's message, from outer to
        // inner, with the platform line separator.
        UeiProxyException e = new UeiProxyException("A problem occurred", new Exception("no file",
                new Exception("disk gone")));
        assertEquals("A problem occurred" + System.getProperty("line.separator") + "no file"
                + System.getProperty("line.separator") + "disk gone", e.getFormattedMessage());
        // Reason 1 names the file given as the exception's third argument, and reason 2 with the
        // extra false argument gives the already-installed text. An unlisted reason such as 7
        // falls back to a generic text that carries the number.
        assertEquals("The application descriptor or its JAR cannot be read: a.jad",
                ExceptionTranslator.messageForInstallException(new InstallException("", 1, "a.jad")));
        assertEquals("The application is already installed",
                ExceptionTranslator.messageForInstallException(new InstallException("", 2, "Hello"), false));
        assertEquals("The installation failed (reason 7)",
                ExceptionTranslator.messageForInstallException(new InstallException("", 7, "")));
    }
}
