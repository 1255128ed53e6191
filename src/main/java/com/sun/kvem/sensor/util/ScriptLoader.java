package com.sun.kvem.sensor.util;

import com.sun.kvem.beansbinding.PropertyAdapter;
import com.sun.kvem.sensor.api.Channel;
import com.sun.kvem.sensor.model.SensorModel;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the sensor scripts of a sensor: an XML file of
 * <code>&lt;sensorscript&gt;&lt;value time="MS" channel="NAME"&gt;VALUE&lt;/value&gt;...</code>,
 * each value given to the named channel at its time (milliseconds from the start, in order).
 */
public class ScriptLoader {
    private static final Logger LOGGER = Logger.getLogger(ScriptLoader.class);
    private final SensorModel sensor;

    public ScriptLoader(SensorModel sensor) {
        this.sensor = sensor;
    }

    /**
     * @return the script, or null when the file is no script of this sensor
     */
    public Script loadScript(String fileName) {
        try {
            NodeList values = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName))
                    .getElementsByTagName("value");
            Script script = new Script();
            for (int i = 0; i < values.getLength(); i++) {
                Element value = (Element) values.item(i);
                Channel channel = channel(value.getAttribute("channel"));
                if (channel == null) {
                    throw new IllegalArgumentException("The sensor has no channel " + value.getAttribute("channel"));
                }
                script.times.add(Long.parseLong(value.getAttribute("time")));
                script.channels.add(channel);
                script.values.add(new BigDecimal(value.getTextContent().trim()));
            }
            return script.times.isEmpty() ? null : script;
        } catch (Exception e) {
            LOGGER.error("Cannot read the sensor script " + fileName, e);
            return null;
        }
    }

    private Channel channel(String name) {
        for (Channel channel : sensor.getChannels()) {
            if (channel.getName().equals(name)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * The values of a script, and how far it is played (0 to 100).
     */
    public static class Script {
        final List<Long> times = new ArrayList<Long>();
        final List<Channel> channels = new ArrayList<Channel>();
        final List<BigDecimal> values = new ArrayList<BigDecimal>();
        private final PropertyAdapter<Integer> progress = new PropertyAdapter<Integer>(Integer.class, 0);

        public PropertyAdapter<Integer> getCurrentProgressProperty() {
            return progress;
        }

        long getDuration() {
            return times.get(times.size() - 1);
        }
    }
}
