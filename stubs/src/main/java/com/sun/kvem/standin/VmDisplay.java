package com.sun.kvem.standin;

import com.sun.jme.toolkit.device.appmanager.api.AppEventListener;
import com.sun.jme.toolkit.device.appmanager.api.AppManager;
import com.sun.jme.toolkit.device.appmanager.api.AppManagerConstants;
import com.sun.jme.toolkit.device.appmanager.AppManagerException;
import com.sun.jme.toolkit.remoting.server.api.ObjectServer;
import com.sun.jme.toolkit.ui.accesspoint.AccessPointProxyServer;
import com.sun.kvem.DeviceActivation;
import com.sun.kvem.cdc.GraphicsBridge;
import com.sun.kvem.cdc.ImageDescriptor;
import com.sun.kvem.ScreenGraphics;
import com.sun.kvem.midp.EventBridge;
import com.sun.kvem.sensor.SensorProxyServer;
import com.sun.kvem.sensor.api.SensorProxy;
import com.sun.kvem.sensor.model.Data;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in (stubs/) for the display side of the device's VM, which the native bridge would
 * carry: it takes the events the emulator queues for the VM (keys, pen, system events) and draws
 * on the device's screen what they and the application manager's events make of the device
 * state: the running application, the last key, the pen, the orientation, the locale and the
 * last outside event with its data, its SIM and network, the values it measures on the device's
 * sensors, its media player (VmMedia), and the icons of the running suite's MIDlets (drawn
 * through the graphics bridge). A shutdown event ends it.
 */
public class VmDisplay implements Runnable, AppEventListener {
    private static final int KEY_DOWN = 0;
    private static final int PEN_DOWN = 3;
    private static final int PEN_MOVE = 5;
    private static final int SYSTEM = 11;
    private static final int SHUTDOWN = 3;
    private static final int ROTATE = 9;
    private static final int CHANGE_LOCALE = 7;
    /**
     * The system events of the outside world (file roots, location, messages, ...), whose data
     * the VM asks for.
     */
    private static final int OUTSIDE_EVENTS = 1000;
    private static final int APP_STARTED = 0x102;
    private static final int APP_STOPPED = 0x201;

    private ScreenGraphics screenGraphics;
    private DeviceActivation deviceActivation;
    private ObjectServer objectServer;
    private volatile boolean running;
    private Thread thread;
    private String application = "none";
    private String key = "none";
    private String pen = "none";
    private int orientation;
    private String locale = "default";
    private String external = "none";
    private AppManager appManager;
    private SensorProxyServer sensorProxyServer;
    private File appdb;
    private int runningSuite;
    private int iconsSuite;
    private final List<int[]> icons = new ArrayList<int[]>();
    private volatile String[] media = {};

    /**
     * The graphics of the screens the VM draws on.
     */
    public void setScreenGraphics(ScreenGraphics screenGraphics) {
        this.screenGraphics = screenGraphics;
    }

    /**
     * The device, told when the VM is ready for input.
     */
    public void setDeviceActivation(DeviceActivation deviceActivation) {
        this.deviceActivation = deviceActivation;
    }

    /**
     * The device's sensors, whose first channels the VM measures.
     */
    public void setSensorProxyServer(SensorProxyServer sensorProxyServer) {
        this.sensorProxyServer = sensorProxyServer;
    }

    /**
     * The folder where the VM keeps the installed suites (ID.jar, ID.properties).
     */
    public void setAppdb(File appdb) {
        this.appdb = appdb;
    }

    /**
     * The lines of the VM's media player (VmMedia), shown under the others.
     */
    public void setMedia(String... media) {
        this.media = media;
    }

    public void setObjectServer(ObjectServer objectServer) {
        this.objectServer = objectServer;
    }

    public void start() {
        running = true;
        thread = new Thread(this, "VM display");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        if (appManager != null) {
            appManager.removeAppEventListener(this);
        }
    }

    public void run() {
        openSensors();
        draw();
        if (deviceActivation != null) {
            deviceActivation.setActiveWithLock(true);
        }
        while (running) {
            if (appManager == null && objectServer != null
                    && objectServer.findLocalObject("AppManager") instanceof AppManager) {
                appManager = (AppManager) objectServer.findLocalObject("AppManager");
                appManager.addAppEventListener(this);
                showRunning();
            }
            int[] event = EventBridge.getEvents(false, 200);
            if (event == null) {
                // the sensors are measured again
                draw();
                continue;
            }
            if (event[0] <= 2) {
                key = (event[0] == KEY_DOWN ? "pressed " : event[0] == 1 ? "released " : "repeated ") + event[1];
            } else if (event[0] >= PEN_DOWN && event[0] <= PEN_MOVE) {
                pen = event[2] + "," + event[3];
            } else if (event[0] == SYSTEM && event[1] == SHUTDOWN) {
                running = false;
            } else if (event[0] == SYSTEM && event[1] == ROTATE) {
                orientation = event[2] * 90;
            } else if (event[0] == SYSTEM && event[1] == CHANGE_LOCALE) {
                locale = decode(event[2]) + (event[3] == 0 ? "" : "_" + decode(event[3]));
            } else if (event[0] == SYSTEM && event[1] >= OUTSIDE_EVENTS) {
                external = event[1] + " " + EventBridge.getExternalEventData(String.valueOf(event[1]));
            }
            draw();
        }
    }

    /**
     * Shows a suite that runs already, such as one the VM was started with.
     */
    private void showRunning() {
        try {
            for (int id : appManager.getStorageIds()) {
                if (appManager.getAppState(id) == AppManagerConstants.STATE_APP_RUNNING) {
                    runningSuite = id;
                    application = "running " + id;
                }
            }
        } catch (AppManagerException e) {
            application = e.getMessage();
        }
        draw();
    }

    public void handleAppEvent(int appId, String timeStamp, int event) {
        if (event == APP_STARTED) {
            runningSuite = appId;
            application = "running " + appId;
        } else if (event == APP_STOPPED) {
            runningSuite = 0;
            application = "stopped " + appId;
        }
        draw();
    }

    public void handleAmsEvent(byte[] data, int event) {
    }

    /**
     * The access points the VM is given, with the available ones marked.
     */
    private static String accessPoints() {
        StringBuilder names = new StringBuilder();
        if (AccessPointProxyServer.getInstance() != null) {
            for (int id : AccessPointProxyServer.getAllIds()) {
                names.append(names.length() == 0 ? "" : " ").append(id)
                        .append(AccessPointProxyServer.isAvailable(id) ? "+" : "-");
            }
        }
        return names.toString();
    }

    /**
     * Opens each sensor, as an application that measures it does (a remote one may take a while).
     */
    private void openSensors() {
        for (int i = 0; sensorProxyServer != null && i < sensorProxyServer.getSensorProxy().length; i++) {
            final SensorProxy sensor = sensorProxyServer.getSensorProxy()[i];
            Thread opening = new Thread("Sensor opening") {
                public void run() {
                    sensor.init();
                }
            };
            opening.setDaemon(true);
            opening.start();
        }
    }

    /**
     * The first channel's value of each sensor, as the VM measures it.
     */
    private List<String> sensors() {
        List<String> values = new ArrayList<String>();
        for (int i = 0; sensorProxyServer != null && i < sensorProxyServer.getSensorProxy().length; i++) {
            SensorProxy sensor = sensorProxyServer.getSensorProxy()[i];
            Data data = sensor.measureData(0);
            values.add("Sensor " + sensor.getSensorInfo().getChannels()[0].getName() + "="
                    + (data == null ? "none" : data.getValues()[0]));
        }
        return values;
    }

    /**
     * Draws the icons of the running suite's MIDlets (MIDlet-N: name, icon, class) side by side,
     * through the VM's graphics bridge on the screen's graphics context 0.
     */
    private void drawIcons(int top) {
        if (iconsSuite != runningSuite) {
            for (int[] icon : icons) {
                ImageDescriptor.dispose(icon[0]);
            }
            icons.clear();
            iconsSuite = runningSuite;
            loadIcons();
        }
        int left = 6;
        for (int[] icon : icons) {
            GraphicsBridge.drawImage(0, icon[0], left, top, 0);
            left += icon[1] + 6;
        }
    }

    /**
     * Decodes the icons of the running suite's MIDlets once, as images of the graphics bridge.
     */
    private void loadIcons() {
        if (runningSuite == 0 || appdb == null) {
            return;
        }
        try {
            Properties suite = new Properties();
            InputStream in = new FileInputStream(new File(appdb, runningSuite + ".properties"));
            suite.load(in);
            in.close();
            ZipFile jar = new ZipFile(new File(appdb, runningSuite + ".jar"));
            for (int n = 1; suite.getProperty("MIDlet-" + n) != null; n++) {
                String[] midlet = suite.getProperty("MIDlet-" + n).split(",");
                ZipEntry entry = midlet.length < 2 ? null : jar.getEntry(midlet[1].trim().replaceFirst("^/", ""));
                if (entry == null) {
                    continue;
                }
                InputStream icon = jar.getInputStream(entry);
                int[] image = GraphicsBridge.createImageFromData(icon.readAllBytes());
                icon.close();
                if (image[0] != 0) {
                    icons.add(image);
                }
            }
            jar.close();
        } catch (IOException e) {
            // a suite that is no longer there shows no icons
        }
    }

    /**
     * The two characters of a locale code, packed one a byte.
     */
    private static String decode(int code) {
        return "" + (char) ((code >> 8) & 0xff) + (char) (code & 0xff);
    }

    /**
     * Draws the state off screen, then on the display in one step; the screen repaints it.
     */
    private synchronized void draw() {
        Rectangle display = new Rectangle(screenGraphics.getDimension());
        java.awt.image.BufferedImage frame = new java.awt.image.BufferedImage(display.width, display.height,
                java.awt.image.BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = frame.createGraphics();
        g.setColor(new Color(0xE8F0D8));
        g.fillRect(0, 0, display.width, display.height);
        g.setColor(Color.BLACK);
        List<String> lines = new ArrayList<String>(Arrays.asList("Application: " + application, "Key: " + key,
            "Pen: " + pen, "Orientation: " + orientation, "Locale: " + locale, "Event: " + external,
            "Access points: " + accessPoints(), "SIM: " + EventBridge.getExternalEventData("IMSI0"),
            "Network: " + EventBridge.getExternalEventData("NET_STATE0")));
        lines.addAll(sensors());
        for (String line : media) {
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(lines.get(i), 6, 18 + 16 * i);
        }
        g.dispose();
        Graphics2D screen = (Graphics2D) screenGraphics.getGraphics().create();
        screen.drawImage(frame, display.x, display.y, null);
        screen.dispose();
        drawIcons(8 + 16 * lines.size());
    }
}
