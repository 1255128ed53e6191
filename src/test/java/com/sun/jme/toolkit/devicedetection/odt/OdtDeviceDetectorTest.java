/*
 * Runs a real ODT agent in a separate JVM and drives OdtDeviceDetector against it over loopback.
 * Each test builds a detector that watches one port. Its client records detections and removals in
 * events, while the shared listener records success and failure messages in reports, and the
 * assertions read both lists. The tests cover a detection and the removal of its address, the
 * minimum-version check with its cache of failed probes, and a port where nothing listens. The
 * agent process is destroyed after each test.
 */
package com.sun.jme.toolkit.devicedetection.odt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.cdc.odt.ODTAgent;
import com.sun.jme.services.productdesc.ProductDescriptor;
import com.sun.jme.services.productdesc.ProductInstanceId;
import com.sun.jme.toolkit.devicedetection.api.DetectionProcessListener;
import com.sun.jme.toolkit.devicedetection.api.DeviceAddress;
import com.sun.jme.toolkit.devicedetection.api.DeviceIpAddress;
import com.sun.jme.toolkit.devicedetection.api.VerbosityLevel;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The ODT detector against an agent process: detection, the version rule, the cache of failed
 * ports and the removal of an address.
 */
public class OdtDeviceDetectorTest {
    private final List<String> reports = new ArrayList<String>();
    private final List<String> events = new ArrayList<String>();
    private Process agent;

    @After
    public void tearDown() {
        if (agent != null) {
            agent.destroy();
        }
    }

    /**
     * Finds a free port by binding to port 0 and closing the socket. It starts ODTAgent from
     * target/classes with that port in sdk.remoting.port, and returns the port once it accepts a
     * connection.
     */
    private int startAgent() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        agent = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                new File("target/classes").getAbsolutePath(), "-Dsdk.remoting.port=" + port,
                ODTAgent.class.getName()).start();
        // Tries 100 times, 100 ms apart, so the agent has about ten seconds to open its port
        // before the test fails.
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return port;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("No agent on " + port);
    }

    /**
     * Builds a detector that probes only the given port and requires at least minVersion from the
     * agent's ODT.
     */
    private OdtDeviceDetector detector(int port, String minVersion) {
        OdtDeviceDetector detector = new OdtDeviceDetector();
        OdtProductPort productPort = new OdtProductPort();
        productPort.setPortNumber(port);
        detector.addPortNumber(productPort);
        detector.setConnectTimeout(2000);
        detector.setMinOdtVersion(minVersion);
        detector.addOdtDetectorClient(new OdtDetectorClient() {
            public void productDetected(ProductInstanceId id, ProductDescriptor descriptor, OdtProductAddress address) {
                events.add("detected " + descriptor + " at " + address.getPort());
            }

            public void productRemoved(ProductInstanceId id, DeviceAddress address) {
                events.add("removed from " + address.getDeviceAddress());
            }

            public int getAssignedDeviceId(ProductInstanceId id, DeviceAddress address) {
                return -1;
            }
        });
        return detector;
    }

    /**
     * Progress and the start and finish notices are ignored; only success and failure messages are
     * recorded, each prefixed with its kind.
     */
    private final DetectionProcessListener listener = new DetectionProcessListener() {
        public void notifyDetectionStarted() {
        }

        public void notifyDetectionFinished() {
        }

        public void reportProgress(DeviceAddress address, VerbosityLevel level, String source, String message) {
        }

        public void reportSuccess(DeviceAddress address, VerbosityLevel level, String source, String message) {
            reports.add("success " + message);
        }

        public void reportFailure(DeviceAddress address, VerbosityLevel level, String source, String message) {
            reports.add("failure " + message);
        }
    };

    @Test
    public void findsTheAgentsProductAndDropsItWithItsAddress() throws Exception {
        int port = startAgent();
        OdtDeviceDetector detector = detector(port, "1.0");
        DeviceIpAddress address = new DeviceIpAddress("127.0.0.1");

        // The address has not failed before, so it is probed without force.
        assertTrue(detector.accept(address, false, listener));
        assertEquals("[detected CDC-ODT-Agent at " + port + "]", events.toString());
        // The agent reports ODT 1.6, which meets the 1.0 minimum; the success report names the
        // product and the single detected id.
        assertTrue(reports.contains("success Detected product CDC-ODT-Agent, ID " + detector.getDetectedProducts()
                .iterator().next() + ", ODT 1.6"));
        assertEquals(1, detector.getAddressToDetectionResult().size());

        // Removing the address tells the client and drops the products found at it.
        detector.remove(address);
        assertEquals("removed from 127.0.0.1", events.get(1));
        assertTrue(detector.getDetectedProducts().isEmpty());
    }

    @Test
    public void anOlderAgentFailsAndIsNotProbedAgainUnlessForced() throws Exception {
        int port = startAgent();
        OdtDeviceDetector detector = detector(port, "2.0");
        DeviceIpAddress address = new DeviceIpAddress("127.0.0.1");

        // The agent's 1.6 is below the required 2.0, so detection fails with a version message and
        // no product is reported.
        assertFalse(detector.accept(address, false, listener));
        assertTrue(reports.toString(), reports.get(reports.size() - 1).contains("is less than required \"2.0\""));
        int count = reports.size();
        // Without force, the address whose probe failed is not probed again: accept fails at once
        // and adds no report.
        assertFalse(detector.accept(address, false, listener));
        assertEquals(count, reports.size());
        // Forcing probes the port again, which adds new reports and still fails.
        assertFalse(detector.accept(address, true, listener));
        assertTrue(reports.size() > count);
        assertTrue(events.isEmpty());
    }

    @Test
    public void aPortWhereNothingAnswersFails() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        OdtDeviceDetector detector = detector(port, "1.0");

        // The free port was closed again, so nothing accepts the connection and the first report
        // is the connect failure.
        assertFalse(detector.accept(new DeviceIpAddress("127.0.0.1"), false, listener));
        assertTrue(reports.toString(), reports.get(0).startsWith("failure Failed to connect to port " + port));
        // A failed connection leaves no detection result for the address.
        assertTrue(detector.getAddressToDetectionResult().isEmpty());
    }
}
