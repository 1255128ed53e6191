/*
 * Describes one sensor, builds its URL from quantity, context type and model, and holds its
 * channels in the order they were added. It relays each ChannelModel value change to its own
 * listeners under the channel's name. It reports availability changes as the available property,
 * so one listener hears both kinds of change.
 */
package com.sun.kvem.sensor.model;

import com.sun.kvem.sensor.api.Channel;
import com.sun.kvem.sensor.api.ConnectionType;
import com.sun.kvem.sensor.api.ContextType;
import com.sun.kvem.sensor.api.Sensor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

/**
 * A sensor's description and channels; a change of a channel's value is told as the property
 * of the channel's name.
 */
public class SensorModel implements Sensor {
    /**
     * Shared by the availability and channel relays; PropertyChangeSupport fires nothing when the
     * old and new values are equal and not null.
     */
    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
    private final List<Channel> channels = new ArrayList<Channel>();
    private String description;
    private String quantity;
    private ContextType contextType = ContextType.DEVICE;
    private ConnectionType connType = ConnectionType.EMBEDDED;
    private String model;
    private int maxBufSize;
    private boolean available;

    public void setDescription(String description) {
        this.description = description;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setContextType(ContextType contextType) {
        this.contextType = contextType;
    }

    public void setConnType(ConnectionType connType) {
        this.connType = connType;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setMaxBufSize(int maxBufSize) {
        this.maxBufSize = maxBufSize;
    }

    public void setAvailable(boolean available) {
        boolean old = this.available;
        this.available = available;
        // Because of that rule, setting the same availability twice fires only once.
        listeners.firePropertyChange("available", old, available);
    }

    public boolean isAvailableWritable() {
        return true;
    }

    public String getURL() {
        // The context type prints in lower case, so quantity temperature, AMBIENT and model X give
        // sensor:temperature;contextType=ambient;model=X; without a model the model part is left
        // off.
        return "sensor:" + quantity + ";contextType=" + contextType + (model == null ? "" : ";model=" + model);
    }

    public void addChannel(final Channel channel) {
        channels.add(channel);
        // Only ChannelModels are relayed; other Channel kinds are listed, but their changes reach
        // no listener here.
        if (channel instanceof ChannelModel) {
            ((ChannelModel) channel).getValueProperty().addValueChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent event) {
                    listeners.firePropertyChange(channel.getName(), event.getOldValue(), event.getNewValue());
                }
            });
        }
    }

    public Channel[] getChannels() {
        // A new array on each call, so callers cannot change the list through it.
        return channels.toArray(new Channel[channels.size()]);
    }

    /**
     * The index follows adding order; one out of range throws IndexOutOfBoundsException.
     */
    public Channel getChannels(int index) {
        return channels.get(index);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(listener);
    }
}
