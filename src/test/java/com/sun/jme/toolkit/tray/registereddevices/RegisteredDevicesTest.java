/*
 * Checks the registered-devices tray list two ways: directly through DevicesListModel, and end to
 * end through a mediator wired to a workdir device manager and a device state manager. The first
 * test builds a model from a device list and a state map, sends it state updates for a new device
 * and a known one, and reads back the HTML labels in their sorted order. The second test points
 * user.home at a temporary folder so the workdir manager works there. It then runs an allocate,
 * register, unregister and release sequence on the event thread and checks that the dialog's list
 * stays empty.
 */
package com.sun.jme.toolkit.tray.registereddevices;

import static org.junit.Assert.assertEquals;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceState;
import com.sun.jme.toolkit.deviceRegistry.api.RegistrationData;
import com.sun.jme.toolkit.deviceRegistry.rmi.DeviceStateManagerImpl;
import com.sun.jme.toolkit.deviceRegistry.rmi.WorkdirDeviceManager;
import com.sun.jme.toolkit.environment.WorkdirHelper;
import com.sun.jme.toolkit.remoting.server.rmiimpl.ObjectServerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RegisteredDevicesTest {
    /**
     * A fresh folder is made for each test and deleted afterwards; the second test uses it as the
     * user's home.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The address property is set only when an address is given; the model shows it in brackets
     * after the name, as the gray entry for device 1 shows.
     */
    private static RegistrationData device(int id, String name, String address) {
        RegistrationData data = new RegistrationData(name, null);
        data.setId(id);
        if (address != null) {
            data.setProperty("DEVICE_ADDR", address);
        }
        return data;
    }

    @Test
    public void listsDevicesByNameIgnoringCaseAndUpdatesTheirStates() {
        // The list is wrapped in an ArrayList because Arrays.asList alone has a fixed size.
        List<RegistrationData> devices = new ArrayList<RegistrationData>(Arrays.asList(
                device(0, "b", null), device(1, "C", "127.0.0.2")));
        HashMap<Integer, DeviceState> states = new HashMap<Integer, DeviceState>();
        // Only device 1 starts with a state; the expected label shows that an unavailable device
        // is drawn in gray with its address.
        states.put(1, DeviceState.UNAVAILABLE);
        DevicesListModel model = new DevicesListModel(devices, states);
        // Device 2 is not in the list yet, so this update adds it and the size becomes 3. Device
        // 0's update keeps the count unchanged.
        model.updateDeviceState(device(2, "A", null), DeviceState.CONNECTED);
        model.updateDeviceState(device(0, "b", null), DeviceState.CONNECTED);
        // The order A, b, C shows that names are compared ignoring case; plain String order would
        // put C before b.
        assertEquals(3, model.getSize());
        assertEquals("<html>A", model.getElementAt(0));
        assertEquals("<html>b", model.getElementAt(1));
        assertEquals("<html><font color=gray>C&nbsp;[127.0.0.2]</font>", model.getElementAt(2));
        // getDeviceState takes a list position, not an id: position 0 is the newly added device A,
        // which was given CONNECTED.
        assertEquals(DeviceState.CONNECTED, model.getDeviceState(0));
    }

    @Test
    public void aDeviceReleasedBeforeItsStateEventIsNotListed() throws Exception {
        // user.home is JVM-wide, so the old value is kept and restored in the finally block.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", folder.getRoot().getPath());
        try {
            WorkdirHelper helper = new WorkdirHelper();
            helper.setToolkitsDirectory("t");
            helper.setReleaseDirectory("r");
            helper.setWorkDirectory("w");
            final WorkdirDeviceManager deviceManager = new WorkdirDeviceManager();
            deviceManager.setWorkdirHelper(helper);
            deviceManager.start();
            final DeviceStateManagerImpl states = new DeviceStateManagerImpl();
            final RegisteredDevicesDialog dialog = new RegisteredDevicesDialog();
            new RegisteredDevicesMediator(dialog, new ObjectServerImpl(), deviceManager, states);
            // All four calls run in one event-thread task, so the id is already released before
            // any follow-up work the mediator queues on that thread can run.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    int id = deviceManager.allocateDeviceId(new RegistrationData("Phone", null));
                    states.registeredDevice(id);
                    states.unregisteredDevice(id);
                    deviceManager.releaseDeviceId(id);
                }
            });
            // This empty task only returns after everything queued on the event thread before it
            // has run, so the list is read only after that follow-up work.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
            ListModel model = dialog.getDevicesList().getModel();
            // An empty list shows that a device released before its state event was handled is
            // dropped rather than listed.
            assertEquals(0, model.getSize());
            dialog.dispose();
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
