/*
 * Runs the ODT agent on a thread of this VM and builds the tool-side services against it:
 * networking, the remoting service, a bridge for the CdcAppManager service, and the services
 * manager that publishes objects on an object server. The test then starts Application through the
 * published CdcAppManager, waits on a latch for its main to run, and waits for the remoting
 * service to report that it stopped. The notification port property is set from the socket
 * networking.create() opened before the agent thread starts.
 */
package com.sun.cdc.odt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.jme.toolkit.device.cdcappmanager.api.CdcAppManager;
import com.sun.jme.toolkit.remoting.bridge.JavameNetworking;
import com.sun.jme.toolkit.remoting.bridge.JavameRemotingService;
import com.sun.jme.toolkit.remoting.bridge.JavameRemotingServiceListener;
import com.sun.jme.toolkit.remoting.bridge.JavameServiceBridgeFactory;
import com.sun.jme.toolkit.remoting.bridge.JavameServicesBridgeFactory;
import com.sun.jme.toolkit.remoting.server.rmiimpl.ObjectServerImpl;
import com.sun.kvem.cdc.JavameServicesManager;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The tool side of the services (networking, remoting service, bridges) against the ODT agent.
 */
public class OdtAgentTest {
    /**
     * Shared with Application, which runs in this VM: counted down once its main has run, with its
     * arguments kept in arguments.
     */
    static final CountDownLatch RAN = new CountDownLatch(1);
    static String[] arguments;

    /** The application the agent runs. */
    public static class Application {
        public static void main(String[] args) {
            arguments = args;
            RAN.countDown();
        }
    }

    @Test
    public void theToolStartsAClassOnTheAgentAndSeesItsSessionEnd() throws Exception {
        JavameNetworking networking = new JavameNetworking();
        networking.setTimeout(20000);
        networking.create();
        System.setProperty("sdk.notification.port", String.valueOf(networking.getNotificationServerSocket().getLocalPort()));
        System.setProperty("sdk.remoting.port", "0");
        // A failure in the agent's main is rethrown unchecked and ends only that thread; the test
        // then fails on its waits.
        Thread agent = new Thread() {
            public void run() {
                try {
                    ODTAgent.main(new String[0]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        agent.start();
        networking.start();

        final CountDownLatch stopped = new CountDownLatch(1);
        JavameRemotingService remoting = new JavameRemotingService(new JavameRemotingServiceListener() {
            public void serviceStopped(JavameRemotingService service) {
                stopped.countDown();
            }
        });
        remoting.setJavameNetworking(networking);
        remoting.start();
        JavameServicesBridgeFactory bridges = new JavameServicesBridgeFactory();
        JavameServiceBridgeFactory cdcBridge = new JavameServiceBridgeFactory();
        // The bridge pairs the device service name CdcAppManagerService with the tool-side name
        // CdcAppManager, under which the object is looked up below.
        cdcBridge.setJmeServicesBridgeFactory(bridges);
        cdcBridge.setBridgeClassName("com.sun.jme.toolkit.bridge.cdcappmanager.CdcAppManagerBridge");
        cdcBridge.setJmeServiceName("CdcAppManagerService");
        cdcBridge.setJseServiceName("CdcAppManager");
        cdcBridge.create();
        ObjectServerImpl objectServer = new ObjectServerImpl();
        JavameServicesManager manager = new JavameServicesManager();
        manager.setObjectServer(objectServer);
        manager.setJavameRemotingService(remoting);
        manager.setJavameServicesBridgeFactory(bridges);
        manager.start();

        // The object the manager published under the bridge's tool-side name.
        CdcAppManager cdc = (CdcAppManager) objectServer.findLocalObject("CdcAppManager");
        // 0 is the result the test expects for a started application; the class path is the
        // absolute folder of compiled test classes, so Application can be found.
        assertEquals(0, cdc.startCdcApplication(Application.class.getName(), new String[] {"one"},
                new String[] {"-classpath", new File("target/test-classes").getAbsolutePath()}));
        assertTrue(RAN.await(20, TimeUnit.SECONDS));
        assertEquals("one", arguments[0]);
        // The listener's latch shows the remoting service stopped after the application's run.
        assertTrue(stopped.await(20, TimeUnit.SECONDS));
        manager.stop();
        // Waits at most 20 seconds for the agent thread to end.
        agent.join(20000);
    }
}
