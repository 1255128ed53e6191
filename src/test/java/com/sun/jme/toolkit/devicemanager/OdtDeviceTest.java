/*
 * Starts an on-device agent JVM and a device manager process with its own free port and a
 * temporary home, then reaches the manager's remote objects over RMI and drives one device through
 * its states. The agent is launched from the compiled classes with the same Java as the tests, and
 * it runs before the loopback address is added so detection can find it. Both private helpers poll
 * every 100 ms for at most 200 rounds, about 20 seconds, so slow detection or state changes don't
 * fail the test at once. tearDown kills the agent if it was started, then closes the device
 * manager through RMI and drops the connection.
 */
package com.sun.jme.toolkit.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.sun.cdc.odt.ODTAgent;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceManager;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceState;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceStateManager;
import com.sun.jme.toolkit.deviceRegistry.api.RegistrationData;
import com.sun.jme.toolkit.deviceadapter.genericdevice.GenericOdtDeviceAdapterMBean;
import com.sun.jme.toolkit.devicedetection.api.DeviceAddressManager;
import com.sun.jme.toolkit.devicedetection.api.DeviceIpAddress;
import com.sun.jme.toolkit.remoting.client.rmiimpl.ObjectServerConnectionImpl;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The device manager's ODT adapter with the on-device agent at the ODT port of the configuration
 * (51234): detection of an added address, connection, the agent's end, removal of the address.
 */
public class OdtDeviceTest {
    /**
     * Gives each test a fresh folder for the manager's home and log, so registrations from other
     * runs can't appear.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ObjectServerConnectionImpl connection;
    /**
     * Stays null if the test fails before launching the agent, which is why tearDown checks it.
     */
    private Process agent;

    @After
    public void tearDown() throws Exception {
        if (agent != null) {
            agent.destroy();
        }
        // Ends the device manager process through its own remote object before closing the RMI
        // connection that reaches it.
        connection.findObject(DeviceManager.class, "DeviceManager").closeDeviceManager();
        connection.close();
    }

    /**
     * Returns the first registration whose adapter is "OdtDevice", so registrations from other
     * adapters are skipped; after 200 rounds of 100 ms it fails with an AssertionError.
     */
    private RegistrationData waitForAgentDevice(DeviceManager deviceManager) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (RegistrationData registration : deviceManager.getDeviceRegistrations()) {
                if ("OdtDevice".equals(registration.getAdapter())) {
                    return registration;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("The agent's device was not registered");
    }

    /**
     * Waits while the state's name equals the unwanted one, comparing names rather than state
     * objects; after 200 rounds it returns whatever state remains, even the unwanted one, and the
     * caller's assertion decides.
     */
    private String waitForState(DeviceStateManager states, int id, DeviceState unwanted) throws Exception {
        for (int i = 0; i < 200 && states.getDeviceState(id).getName().equals(unwanted.getName()); i++) {
            Thread.sleep(100);
        }
        return states.getDeviceState(id).getName();
    }

    @Test
    public void anAddedAddressWithAnAgentBecomesADeviceThatConnects() throws Exception {
        // Uses the java binary under java.home and target/classes as the class path, so the agent
        // runs with the same JDK and classes as the test.
        agent = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                new File("target/classes").getAbsolutePath(), ODTAgent.class.getName()).start();
        int port = DeviceManagerStartTest.freePort();
        File log = folder.newFile("dm.log");
        // Pointing user.home at the temporary folder keeps the manager's files out of the real
        // home; merging stderr into the log lets waitForLog find the start marker whichever stream
        // prints it.
        new ProcessBuilder(DeviceManagerStartTest.command("-Duser.home=" + folder.newFolder("home"),
                "-Ddevice-manager.port=" + port)).redirectErrorStream(true).redirectOutput(log).start();
        DeviceManagerStartTest.waitForLog(log, "Objects started", 2);
        // The connection needs the registry host, port and server name set before findObject can
        // resolve the remote objects.
        connection = new ObjectServerConnectionImpl();
        connection.setRmiRegistryHost("127.0.0.1");
        connection.setRmiRegistryPort(port);
        connection.setName("device-manager");
        DeviceManager deviceManager = connection.findObject(DeviceManager.class, "DeviceManager");
        DeviceStateManager states = connection.findObject(DeviceStateManager.class, "DeviceRegistrationManager");
        DeviceAddressManager addresses = connection.findObject(DeviceAddressManager.class, "DeviceAddressManager");

        // Adding the loopback address is what starts detection of the agent launched above.
        addresses.addDeviceAddress(new DeviceIpAddress("127.0.0.1"));
        RegistrationData device = waitForAgentDevice(deviceManager);
        assertEquals("CdcAgent1", device.getName());
        assertEquals("CDC-ODT-Agent", device.getProperty("PRODUCT_DESCR"));
        assertEquals("127.0.0.1", device.getProperty("DEVICE_ADDR"));
        int id = device.getId();
        // A device that has just been detected is expected to be AVAILABLE, not yet connected.
        assertEquals(DeviceState.AVAILABLE.getName(), states.getDeviceState(id).getName());

        GenericOdtDeviceAdapterMBean adapter = connection.findObject(GenericOdtDeviceAdapterMBean.class, "OdtDevice");
        assertEquals("CDC-1.1", adapter.getDeviceProperties(id).getConfiguration());
        // connect is asserted to have taken effect when it returns, because the state is read at
        // once without polling.
        adapter.connect(id, new String[0]);
        assertEquals(DeviceState.CONNECTED.getName(), states.getDeviceState(id).getName());

        // Killing the agent must move the device out of CONNECTED; waitFor makes sure the process
        // has really ended before the state is checked.
        agent.destroy();
        assertEquals(true, agent.waitFor(20, TimeUnit.SECONDS));
        assertNotEquals(DeviceState.CONNECTED.getName(), waitForState(states, id, DeviceState.CONNECTED));

        // Once the address is removed, the device is expected to leave AVAILABLE and become
        // UNAVAILABLE.
        addresses.removeDeviceAddress(new DeviceIpAddress("127.0.0.1"));
        assertEquals(DeviceState.UNAVAILABLE.getName(), waitForState(states, id, DeviceState.AVAILABLE));
    }
}
