/*
 * Serves one sensor to a GUI: it holds a SensorModel, forwards the model's property changes to its
 * own listeners, and builds the Swing controls used to edit the channel values. Setters configure
 * the model, and addChannel and setScriptPlayerStrings gather input that create consumes, so they
 * must come first. create adds the channels and builds the controller panel, and start binds that
 * panel to the model. measureData reports a channel's current value as a Data sample.
 */
package com.sun.kvem.sensor.impl;

import com.sun.kvem.sensor.api.ConnectionType;
import com.sun.kvem.sensor.api.ContextType;
import com.sun.kvem.sensor.api.GuiSensorProxy;
import com.sun.kvem.sensor.api.Sensor;
import com.sun.kvem.sensor.api.SensorDataWriter;
import com.sun.kvem.sensor.model.Data;
import com.sun.kvem.sensor.model.SensorModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * This is an implementation of GuiSensorProxy interface
 *
 */
public class DefaultGuiSensorProxy implements GuiSensorProxy {

    private final SensorModel sensor = new SensorModel();
    private SensorControllersPanel guiControls;
    private final PropertyChangeSupport pcs =
            new PropertyChangeSupport(this);
    /**
     * Re-sends each model event with this proxy as its source, so listeners see the proxy rather
     * than the inner model.
     */
    private final PropertyChangeListener propertyChangeForwarder =
            new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent event) {
            PropertyChangeEvent toSend = new PropertyChangeEvent(
                    DefaultGuiSensorProxy.this, event.getPropertyName(),
                    event.getOldValue(), event.getNewValue());
            // Copies the propagation id so the forwarded event stays tied to the original.
            toSend.setPropagationId(event.getPropagationId());
            pcs.firePropertyChange(toSend);
        }
    };
    private List<DefaultGuiChannelProxy> channelProxies =
            new ArrayList<DefaultGuiChannelProxy>();
    private Map<String, String> sps;

    /**
     * Creates a new instance of DefaultGuiSensorProxy
     */
    public DefaultGuiSensorProxy() {
        // The forwarder is registered before setAvailable, so every later model change also
        // reaches listeners of the proxy.
        sensor.addPropertyChangeListener(propertyChangeForwarder);
        sensor.setAvailable(true);
    }

    /**
     * Channels and script player strings must be supplied before this runs; channel proxies added
     * afterwards are not added to the model.
     */
    public void create() {
        for (DefaultGuiChannelProxy cp : channelProxies) {
            sensor.addChannel(cp.getChannelInfo());
        }
        guiControls = new SensorControllersPanel(sps);
    }

    /**
     * Requires create to have run first, since guiControls is null until then.
     */
    public void start() {
        guiControls.bind(sensor);
    }

    public SensorDataWriter getSensorDataWriter() {
        return DefaultSensorDataWriter.getInstance();
    }

    public boolean init() {
        return true;
    }

    public boolean finish() {
        return true;
    }

    /**
     * A negative channel number throws IllegalArgumentException, and a number at or past the
     * channel count returns null. Otherwise it returns the current value as a valid sample with a
     * fixed uncertainty of 0.05.
     */
    public Data measureData(int channelNumber) {
        if (channelNumber < 0) {
            throw new IllegalArgumentException();
        }
        if (!(channelNumber < sensor.getChannels().length)) {
            return null;
        }
        return new Data(sensor.getChannels(channelNumber).getValue(),
                0.05f, true);
    }

    public boolean isAvailableWritable() {
        return sensor.isAvailableWritable();
    }

    /**
     * Returns null until create has built the panel.
     */
    public JComponent getGuiControls() {
        return guiControls;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void setDescription(String description) {
        sensor.setDescription(description);
    }

    public void setQuantity(String quantity) {
        sensor.setQuantity(quantity);
    }

    public void setContext(String contextType) {
        sensor.setContextType(ContextType.getByString(contextType));
    }

    public void setConnection(String connType) {
        sensor.setConnType(ConnectionType.getByString(connType));
    }

    public void setModel(String model) {
        sensor.setModel(model);
    }

    public void setMaxBuffer(int maxBuffer) {
        sensor.setMaxBufSize(maxBuffer);
    }

    public void addChannel(DefaultGuiChannelProxy channel) {
        channelProxies.add(channel);
    }

    public void setScriptPlayerStrings(Map<String, String> scriptPlayerStrings) {
        this.sps = scriptPlayerStrings;
    }

    public Sensor getSensorInfo() {
        return sensor;
    }
}
