/*
 * The first test expects exactly one application, with its label and device list. The second
 * launches this class's own main on CdcDevice, with the test classes folder as its class path,
 * while System.err is captured. It then waits for the launched program's text to appear in the
 * capture.
 */
package com.sun.kvem.cdc.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The applications of the CDC application launcher: read from lib/apps.properties and run on a
 * device through the CDC emulator.
 */
public class ApplicationTest {
    /**
     * The entry point the launched application runs; it prints its arguments, and the second test
     * waits for the text ran 0 among the launcher's error output.
     */
    public static void main(String[] args) {
        System.out.println("ran " + String.join(",", args));
    }

    @Test
    public void theLauncherListsTheApplicationsOfItsPropertiesFile() {
        Application[] apps = Application.getAllApps();

        assertEquals(1, apps.length);
        assertEquals("On-device agent", apps[0].toString());
        assertArrayEquals(new String[] {"CdcDevice"}, apps[0].getDeviceList());
    }

    @Test
    public void anApplicationRunsOnTheDeviceAndItsOutputAppears() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Autoflush makes each println reach the buffer at once for the polling loop; the original
        // stream is restored in finally.
        System.setErr(new PrintStream(output, true));
        try {
            new Application("Test, " + ApplicationTest.class.getName(),
                    new File("target/test-classes").getAbsolutePath(), null).run("CdcDevice");
            // Polls up to 300 times at 100 ms, about 30 seconds, and stops as soon as the text
            // appears.
            for (int i = 0; i < 300 && !output.toString().contains("ran 0"); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setErr(err);
        }
        assertTrue(output.toString(), output.toString().contains("ran 0"));
    }
}
