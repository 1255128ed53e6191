/*
 * Tests the sensor proxies end to end: a one-channel sensor is built by the sensor helper, read
 * directly, driven by a ScriptPlayer from a temporary XML script and serialised by its data
 * writer. A READ_WRITE Binding is checked to carry values both ways between a ChannelModel and a
 * JSlider. A MobilePanel registered against a SensorProxyServer is checked to push its signal
 * level into the network sensor and to follow later channel changes. Scripts go into a
 * TemporaryFolder that JUnit removes after each test.
 */
package com.sun.kvem.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.jme.toolkit.ui.MobilePanel;
import com.sun.kvem.beansbinding.Binding;
import com.sun.kvem.beansbinding.PropertyWrapper;
import com.sun.kvem.beansbinding.adapters.JSliderAdapter;
import com.sun.kvem.sensor.api.DataType;
import com.sun.kvem.sensor.impl.DefaultGuiChannelProxy;
import com.sun.kvem.sensor.impl.DefaultGuiSensorProxy;
import com.sun.kvem.sensor.model.ChannelModel;
import com.sun.kvem.sensor.model.Data;
import com.sun.kvem.sensor.model.SensorModel;
import com.sun.kvem.sensor.util.ScriptLoader;
import com.sun.kvem.sensor.util.ScriptPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;

import javax.swing.JSlider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The device's sensors: values set by hand (through the bound controls) or by a script reach the
 * device's measurement, and the mobile tab's signal follows the network sensor.
 */
public class SensorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a sensor whose only channel is at index 0; the channel proxy is created before it is
     * added, and the sensor is created only once its channel is in place.
     */
    private static DefaultGuiSensorProxy sensor(String quantity, String channel, int type, String value,
            String smallest, String largest, String resolution) {
        DefaultGuiSensorProxy sensor = new DefaultGuiSensorProxy();
        sensor.setQuantity(quantity);
        sensor.setContext("device");
        sensor.setScriptPlayerStrings(new java.util.HashMap<String, String>());
        DefaultGuiChannelProxy proxy = new DefaultGuiChannelProxy();
        proxy.setName(channel);
        proxy.setDataType(type);
        proxy.setInitValue(value);
        proxy.setSmallest(smallest);
        proxy.setLargest(largest);
        proxy.setResolution(resolution);
        proxy.create();
        sensor.addChannel(proxy);
        sensor.create();
        return sensor;
    }

    @Test
    public void scriptValuesReachTheDevicesMeasurement() throws Exception {
        DefaultGuiSensorProxy sensor = sensor("acceleration", "axis_x", 1, "0.5", "-20.0", "20.0", "0.1");
        assertEquals("sensor:acceleration;contextType=device", sensor.getSensorInfo().getURL());
        assertEquals(0.5, sensor.measureData(0).getValues()[0]);
        // Only index 0 exists, so index 1 gives null rather than an exception.
        assertNull(sensor.measureData(1));

        File script = folder.newFile("script.xml");
        FileWriter writer = new FileWriter(script);
        writer.write("<sensorscript><value time='0' channel='axis_x'>1.5</value>"
                + "<value time='200' channel='axis_x'>-7.5</value></sensorscript>");
        writer.close();
        // The loader is tied to this sensor's model; a script naming a channel the model lacks
        // (axis_q, below) loads as null.
        ScriptLoader loader = new ScriptLoader((SensorModel) sensor.getSensorInfo());
        ScriptLoader.Script loaded = loader.loadScript(script.getPath());
        ScriptPlayer player = new ScriptPlayer(loaded);
        long started = System.currentTimeMillis();
        player.start();
        // Polls for up to 100 × 20 ms = 2 s; the last value is due at 200 ms, so the elapsed time
        // must be at least that, less 10 ms of slack.
        for (int i = 0; i < 100 && !player.isFinished(); i++) {
            Thread.sleep(20);
        }
        assertTrue(player.isFinished());
        assertTrue(System.currentTimeMillis() - started >= 190);
        // After the run the channel holds the last scripted value, -7.5, not the first, 1.5.
        assertEquals(-7.5, sensor.measureData(0).getValues()[0]);
        assertEquals(Integer.valueOf(100), loaded.getCurrentProgressProperty().getValue());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The reads below follow the writer's order: a byte and an int, both 1 here, then the
        // Data's boolean, float and double, the reverse of the constructor's argument order.
        sensor.getSensorDataWriter().writeData(bytes, sensor, new Data(-7.5, 0.05f, true));
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(1, in.readByte());
        assertEquals(1, in.readInt());
        assertTrue(in.readBoolean());
        assertEquals(0.05f, in.readFloat(), 0);
        assertEquals(-7.5, in.readDouble(), 0);

        // An empty script file, like one naming an unknown channel, loads as null rather than
        // throwing.
        assertNull(loader.loadScript(folder.newFile("empty.xml").getPath()));
        writer = new FileWriter(script);
        writer.write("<sensorscript><value time='0' channel='axis_q'>1</value></sensorscript>");
        writer.close();
        assertNull(loader.loadScript(script.getPath()));
    }

    @Test
    public void sliderAndChannelFollowEachOther() {
        ChannelModel channel = new ChannelModel();
        channel.setDataType(DataType.INTEGER);
        channel.setValue(new BigDecimal("3"));
        JSlider slider = new JSlider(0, 100, 0);
        // Binding at once copies the channel's 3 into the slider, which started at 0; after that
        // each side's changes reach the other.
        new Binding<BigDecimal, Integer>(Binding.UpdateStrategy.READ_WRITE, channel.getValueProperty(),
                new PropertyWrapper<Integer>(new JSliderAdapter(slider, "value"), "value")).bind();
        assertEquals(3, slider.getValue());
        slider.setValue(42);
        assertEquals(42, channel.getValue());
        channel.setValue(7);
        assertEquals(7, slider.getValue());
    }

    @Test
    public void mobileSignalFollowsTheNetworkSensor() {
        DefaultGuiSensorProxy signal = sensor("network_signal", "signal", 2, "80", "0", "100", "1");
        SensorProxyServer server = new SensorProxyServer();
        server.addSensorProxy(signal);
        MobilePanel mobile = new MobilePanel();
        // Fourteen digits go in; the panel reports fifteen, as checked at the end, the extra 8
        // being the Luhn check digit of these fourteen.
        mobile.setIMEI("49015420323751");
        mobile.setDBM(30);
        mobile.setPropertyChangeSupport(new MobilePanel.MobilePropertyChangeSupport());
        mobile.setSensorProxyServer(server);
        mobile.setNetworkSensorURL("sensor:network_signal;contextType=device");
        mobile.setNetworkSensorChannelName("signal");
        mobile.start();
        // start pushes the panel's level of 30 into the network sensor, replacing the channel's
        // initial 80, so both read 30.
        assertEquals("30", mobile.getEventData("NET_SIGNAL0"));
        assertEquals(30, signal.measureData(0).getValues()[0]);
        ((ChannelModel) signal.getSensorInfo().getChannels()[0]).setValue(65);
        assertEquals("65", mobile.getEventData("NET_SIGNAL0"));
        assertEquals("490154203237518", mobile.getEventData("IMEI0"));
    }
}
