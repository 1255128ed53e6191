/*
 * Shows the emulated device's used and total memory in a progress bar, fed by memory reports that
 * arrive as application-manager events. start reads the device's registration state: if the device
 * is already connected, init subscribes to its AppManager at once, otherwise this object listens
 * for state changes and init runs when the device becomes connected. Each report is decoded on the
 * calling thread and applied to the bar on the Swing event thread. stop removes both
 * subscriptions.
 */
package com.sun.jme.emulator.ui.frame;

import com.sun.jme.toolkit.device.appmanager.api.AppEventListener;
import com.sun.jme.toolkit.device.appmanager.api.AppManager;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceState;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceStateListener;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceStateManager;
import com.sun.jme.toolkit.remoting.client.api.DeviceConnectionManager;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicProgressBarUI;

import org.apache.log4j.Logger;

public class MemoryIndicator extends JPanel implements AppEventListener, DeviceStateListener {

    private static final int KILOBYTE = 1024;

    private static final int MEGABYTE = 1024 * KILOBYTE;

    private static final String APP_MANAGER = "AppManager";

    private JProgressBar progressBar;

    private ObjectServerConnection deviceManagerConnection;

    private ObjectServerConnection deviceConnection;

    /**
     * Holds the id of the watched device; it is read again on each use.
     */
    private AtomicInteger deviceIdHolder;

    private DeviceConnectionManager deviceConnectionManager;

    private AppManager appManager;

    private final static Logger LOGGER = Logger.getLogger(MemoryIndicator.class);

    public void setDeviceIdHolder(AtomicInteger deviceIdHolder) {
        this.deviceIdHolder = deviceIdHolder;
    }

    public void setDeviceManagerConnection(ObjectServerConnection deviceManagerConnection) {
        this.deviceManagerConnection = deviceManagerConnection;
    }

    public void setDeviceConnectionManager(DeviceConnectionManager deviceConnectionManager) {
        this.deviceConnectionManager = deviceConnectionManager;
    }

    /**
     * Requires all three setters to have been called. Any failure while looking up or subscribing
     * is logged and returns before the progress bar is created, so the panel stays empty.
     */
    public void start() throws InterruptedException {
        try {
            DeviceStateManager deviceStateManager = (DeviceStateManager) deviceManagerConnection.findObject(DeviceStateManager.class, "DeviceRegistrationManager");
            DeviceState deviceState = deviceStateManager.getDeviceState(deviceIdHolder.get());
            if (deviceState.isConnected()) {
                init();
            } else {
                deviceManagerConnection.registerCallback("DeviceRegistrationManager", DeviceStateListener.class, this,
                        "addDeviceStateListener", "removeDeviceStateListener");
            }
        } catch (Exception e) {
            LOGGER.error("Failed to start on device " + deviceIdHolder.get(), e);
            return;
        }
        this.progressBar = new JProgressBar();
        progressBar.setForeground(new Color(0xff, 0xff, 0xe1).darker());
        progressBar.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        // Both selection colours are black so the painted text stays black over the filled and
        // unfilled parts of the bar.
        progressBar.setUI(new BasicProgressBarUI() {

            protected Color getSelectionForeground() {
                return Color.BLACK;
            }

            protected Color getSelectionBackground() {
                return Color.BLACK;
            }
        });
        // Maximum 1000 and value 0 only shape the empty bar with its waiting text; the first
        // memory report replaces both bounds.
        progressBar.setMaximum(1000);
        progressBar.setMinimum(0);
        progressBar.setValue(0);
        progressBar.setString(ToolkitResources.getString("MEMORY_INDICATOR.WAIT"));
        progressBar.setStringPainted(true);
        this.add(progressBar);
    }

    /**
     * The two unregistrations run in order, so if the first throws the second is skipped; the
     * exception is logged at debug level and not rethrown.
     */
    public void stop() throws Exception {
        try {
            deviceManagerConnection.unregisterCallback("DeviceRegistrationManager", this);
            deviceConnection.unregisterCallback(APP_MANAGER, this);
        } catch (Exception ex) {
            LOGGER.debug("Exception while unregistering  listener of device " + deviceIdHolder.get(), ex);
        }
    }

    public void stateChanged(int deviceId, DeviceState oldState, DeviceState newState) {
        // Reacts only to the watched device, and compares states by name rather than by identity.
        if (deviceId == deviceIdHolder.get() && DeviceState.CONNECTED.getName().equals(newState.getName())) {
            try {
                init();
            } catch (Exception e) {
                LOGGER.error("Failed to register a AppEventListener object", e);
            }
        }
    }

    private void init() throws Exception {
        // Opens a connection to the device and registers this object as an AppEventListener
        // through the named add and remove methods; if no AppManager is found, no callback is
        // registered.
        deviceConnection = deviceConnectionManager.openDeviceConnection(deviceIdHolder.get());
        appManager = (AppManager) deviceConnection.findObject(AppManager.class, APP_MANAGER);
        if (appManager != null) {
            deviceConnection.registerCallback(APP_MANAGER, AppEventListener.class, this, "addAppEventListener",
                    "removeAppEventListener");
        }
    }

    public void handleAppEvent(int suiteId, String midletClassName,
            int type) {
        //ignore        
    }

    @Override
    public void handleAmsEvent(byte[] message, int suiteId) {
        // The suiteId argument selects the kind of message here; every other value is ignored.
        switch (suiteId) {
            // memory info: total and used memory as two ints
            case 20:
                if (message != null) {
                    try {

                        ByteArrayInputStream baos = new ByteArrayInputStream(message);
                        DataInputStream dis = new DataInputStream(baos);
                        // DataInputStream reads each int as four big-endian bytes, so a message
                        // shorter than eight bytes throws EOFException, an IOException, and the
                        // bar is left unchanged.
                        final int total = dis.readInt();
                        final int used = dis.readInt();

                        dis.close();
                        baos.close();

                        // The decoded values are final locals captured by the runnable, so the bar
                        // is only touched on the Swing event thread.
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                progressBar.setMaximum(total);
                                progressBar.setMinimum(0);
                                progressBar.setValue(used);
                                String resultAsString = "";

                                // The unit follows the total: under 8192 bytes in bytes, under 8
                                // MiB in kilobytes, otherwise in megabytes. For example, total
                                // 2000000 and used 500000 fall in the kilobyte case and show
                                // 488.28125 of 1953.125.
                                if (total < KILOBYTE * 8) {
                                    resultAsString = ToolkitResources.format("MEMORY_INDICATOR.BYTES",
                                            new Object[]{Integer.valueOf(used),
                                                Integer.valueOf(total)});
                                } else if (total < MEGABYTE * 8) {
                                    resultAsString = ToolkitResources.format("MEMORY_INDICATOR.KBYTES",
                                            new Object[]{Float.valueOf(used / (float) (KILOBYTE)),
                                                Float.valueOf(total / (float) (KILOBYTE))});
                                } else {
                                    resultAsString = ToolkitResources.format("MEMORY_INDICATOR.MBYTES",
                                            new Object[]{Float.valueOf(used / (float) (MEGABYTE)),
                                                Float.valueOf(total / (float) (MEGABYTE))});
                                }

                                progressBar.setString(resultAsString);
                                // The tool tip always gives the exact byte counts, whatever unit
                                // the bar text uses.
                                progressBar.setToolTipText(ToolkitResources.format("MEMORY_INDICATOR.BYTES",
                                        new Object[]{Integer.valueOf(used),
                                            Integer.valueOf(total)}));
                            }
                        });
                    } catch (IOException iOException) {
                    }
                }
                break;
            default:
        }
    }
}
