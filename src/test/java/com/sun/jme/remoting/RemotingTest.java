/*
 * Connects two RemotingHandlers over a loopback socket pair: the device one serves deviceRegistry,
 * and the tool one asks for its objects by name, each running its dispatching loop on a thread of
 * its own. Device services are dynamic proxies that record calls, give queued answers or call back
 * through listeners the tool passed in. The tests check that arrays with nulls, return values,
 * callbacks from device to tool and declared exceptions with their fields all cross the
 * connection. The last one closes the sockets inside a device call, and the waiting caller must
 * get CommException.
 */
package com.sun.jme.remoting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.jme.services.appmanager.AppManagerService;
import com.sun.jme.services.appmanager.AppStateObserver;
import com.sun.jme.services.appmanager.InstallServiceException;
import com.sun.jme.services.memorymonitor.MemoryMonitorDataListener;
import com.sun.jme.services.memorymonitor.MemoryMonitorService;
import com.sun.jme.services.profiler.ProfilerRecord;
import com.sun.jme.services.profiler.ProfilerRecordBuffer;
import com.sun.jme.services.profiler.ProfilerRecordStream;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The generated stubs and skeletons over two RemotingHandlers on a loopback socket.
 */
public class RemotingTest {
    /**
     * Every socket connect opens; tearDown closes them all after each test, and the last test also
     * closes them mid-call.
     */
    private final List<Socket> sockets = new ArrayList<Socket>();
    /**
     * The registry that the device handler serves; tests register their services here before
     * calling connect.
     */
    private final DefaultNamedObjectRegistry deviceRegistry = new DefaultNamedObjectRegistry();

    @After
    public void tearDown() throws Exception {
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    /**
     * Connects a tool handler to a device handler that serves deviceRegistry; returns the tool's.
     */
    private RemotingHandler connect() throws Exception {
        // Port 0 takes a free port; the listening socket is closed once its single connection is
        // accepted, which leaves both connected ends open.
        ServerSocket server = new ServerSocket(0);
        Socket tool = new Socket("127.0.0.1", server.getLocalPort());
        Socket device = server.accept();
        server.close();
        sockets.add(tool);
        sockets.add(device);
        final RemotingHandler deviceHandler = RemotingHandler.createInstance(deviceRegistry,
                device.getInputStream(), device.getOutputStream());
        // The tool side gets its own empty registry.
        final RemotingHandler toolHandler = RemotingHandler.createInstance(new DefaultNamedObjectRegistry(),
                tool.getInputStream(), tool.getOutputStream());
        // Each handler's dispatching loop runs on a thread of its own, so both sides keep taking
        // messages while the test thread waits inside a remote call.
        for (final RemotingHandler handler : new RemotingHandler[] {deviceHandler, toolHandler}) {
            new Thread() {
                public void run() {
                    handler.executeDispatchingLoop();
                }
            }.start();
        }
        return toolHandler;
    }

    /**
     * A service of the device whose methods give the answers queued for them.
     */
    @SuppressWarnings("unchecked")
    private static <T> T service(Class<T> type, final List<Object> calls, final Object... answers) {
        // Answers are given out one per call in order: an Exception answer is thrown, a Runnable
        // answer is run and null returned, and once answers run out every call returns null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
            // Position of the next answer in answers, one step per call.
            int next;

            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Records the method name, then each argument, so calls is one flat list.
                calls.add(method.getName());
                if (args != null) {
                    for (Object arg : args) {
                        calls.add(arg);
                    }
                }
                Object answer = next < answers.length ? answers[next++] : null;
                if (answer instanceof Exception) {
                    throw (Exception) answer;
                }
                if (answer instanceof Runnable) {
                    ((Runnable) answer).run();
                    return null;
                }
                return answer;
            }
        });
    }

    @Test
    public void callsCarryArraysNullsCallbacksAndExceptions() throws Exception {
        final List<Object> calls = new ArrayList<Object>();
        final List<String> events = new ArrayList<String>();
        // A one-element array lets the anonymous handler keep the observer the tool registers.
        final AppStateObserver[] observer = new AppStateObserver[1];
        AppManagerService device = (AppManagerService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {AppManagerService.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        calls.add(method.getName());
                        if (method.getName().equals("addAppStateObserver")) {
                            observer[0] = (AppStateObserver) args[0];
                            return null;
                        }
                        if (method.getName().equals("runMIDletSuite")) {
                            // Calls back at once with app 7 and state 2, which the tool's listener
                            // records as "7:2".
                            observer[0].handleAppEvent(7, 2);
                            return null;
                        }
                        if (method.getName().equals("installMIDletSuite")) {
                            // Thrown with reason 3 and the path as its extra data, both checked on
                            // the tool side after the exception crosses.
                            throw new InstallServiceException(3, (String) args[0]);
                        }
                        if (method.getName().equals("getInstalledAppList")) {
                            // Holds a null between two names to check that nulls inside an array
                            // survive the transfer.
                            return new String[] {"Game", null, "Tool"};
                        }
                        return null;
                    }
                });
        deviceRegistry.registerRemotableObject("AppManager", device, AppManagerService.class);
        RemotingHandler tool = connect();
        tool.versionCheck();
        // An unknown name gives a null reference, while getRemoteObject throws CommException for
        // it.
        assertNull(tool.getRemoteObjectReference("NoSuchService"));
        try {
            tool.getRemoteObject("NoSuchService");
            fail();
        } catch (CommException e) {
            // no such object
        }
        AppManagerService appManager = (AppManagerService) tool.getRemoteObject("AppManager");
        AppStateObserver listener = new AppStateObserver() {
            public void handleAppEvent(int appId, int newState) {
                events.add(appId + ":" + newState);
            }

            public void handleAmsEvent(byte[] data, int event) {
            }
        };
        appManager.addAppStateObserver(listener);
        appManager.runMIDletSuite("Vendor", "Game", 0);
        // The callback ran during the call, so the event is recorded by the time it returns.
        assertEquals("[7:2]", events.toString());
        assertArrayEquals(new String[] {"Game", null, "Tool"}, appManager.getInstalledAppList());
        try {
            appManager.installMIDletSuite("/no/such.jad", false);
            fail();
        } catch (InstallServiceException e) {
            assertEquals(3, e.getReason());
            assertEquals("/no/such.jad", e.getExtraData());
        }
    }

    @Test
    public void theProfilerStreamEndsAndMemoryDataArrives() throws Exception {
        final List<Object> calls = new ArrayList<Object>();
        final ProfilerRecord record = new ProfilerRecord();
        // The stream answers one record, then null.
        ProfilerRecordStream stream = service(ProfilerRecordStream.class, calls, record, null);
        deviceRegistry.registerRemotableObject("Stream", stream, ProfilerRecordStream.class);
        final List<String> data = new ArrayList<String>();
        final MemoryMonitorDataListener[] listener = new MemoryMonitorDataListener[1];
        MemoryMonitorService monitor = (MemoryMonitorService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MemoryMonitorService.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("setDataListener")) {
                            listener[0] = (MemoryMonitorDataListener) args[0];
                        } else if (method.getName().equals("startMonitor")) {
                            listener[0].processMemoryMonitorData(new byte[] {1, 2, 3});
                            listener[0].currentIsolateChanged(4);
                        }
                        return null;
                    }
                });
        deviceRegistry.registerRemotableObject("MemoryMonitor", monitor, MemoryMonitorService.class);
        RemotingHandler tool = connect();

        ProfilerRecordStream remoteStream = (ProfilerRecordStream) tool.getRemoteObject("Stream");
        assertTrue(remoteStream.getNextRecord() != null);
        assertNull(remoteStream.getNextRecord());
        ProfilerRecordBuffer buffer = new ProfilerRecordBuffer(5);
        remoteStream.getNextRecords(buffer);
        // The device proxy leaves the buffer untouched, so the tool's buffer still counts 0
        // records.
        assertEquals(0, buffer.getRecordCount());

        MemoryMonitorService remoteMonitor = (MemoryMonitorService) tool.getRemoteObject("MemoryMonitor");
        remoteMonitor.setDataListener(new MemoryMonitorDataListener() {
            public void processMemoryMonitorData(byte[] bytes) {
                data.add(java.util.Arrays.toString(bytes));
            }

            public void currentIsolateChanged(int isolateId) {
                data.add("isolate " + isolateId);
            }
        });
        // The device feeds the registered listener a byte array and an isolate change; both reach
        // the tool's listener before the call returns.
        remoteMonitor.startMonitor();
        remoteMonitor.setDataListener(null);
        assertEquals("[[1, 2, 3], isolate 4]", data.toString());
        // The null listener reaches the device as null, replacing the one held before.
        assertNull(listener[0]);
    }

    @Test
    public void aClosedConnectionFailsTheCallsWaitingOnIt() throws Exception {
        final List<Object> calls = new ArrayList<Object>();
        // Its only answer closes every socket from inside the device's handling of the call, so
        // the call's answer can't arrive.
        AppManagerService device = service(AppManagerService.class, calls, new Runnable() {
            public void run() {
                try {
                    for (Socket socket : sockets) {
                        socket.close();
                    }
                } catch (java.io.IOException e) {
                    // closed
                }
            }
        });
        deviceRegistry.registerRemotableObject("AppManager", device, AppManagerService.class);
        AppManagerService appManager = (AppManagerService) connect().getRemoteObject("AppManager");
        try {
            // Any AppManagerService method would take that answer; the caller gets CommException
            // instead of a result.
            appManager.launchAutotester("watch", "tmp");
            fail();
        } catch (CommException e) {
            // the connection closed before the answer
        }
    }
}
