/*
 * Builds a vertical stack of per-channel controller panels for a sensor, followed by one script
 * player panel. bind does all component work on the event dispatch thread, running immediately
 * when already there and queuing otherwise.
 */
package com.sun.kvem.sensor.impl;

import com.sun.kvem.sensor.api.Channel;
import com.sun.kvem.sensor.model.ChannelModel;
import com.sun.kvem.sensor.model.SensorModel;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Panel that represents view of sensor's channels and manages direct
 * interaction on the channels.
 */
class SensorControllersPanel extends JPanel {

    private final JPanel channelsPanel = new JPanel();
    private Map<String, String> strings;

    public SensorControllersPanel(Map<String, String> strings) {
        this.strings = strings;

        setLayout(new BorderLayout());

        channelsPanel.setLayout(new BoxLayout(channelsPanel, BoxLayout.PAGE_AXIS));
        add(channelsPanel, BorderLayout.NORTH);
    }

    public void bind(final SensorModel sensor) {
        final Runnable r = new Runnable() {

            public void run() {
                assert SwingUtilities.isEventDispatchThread();

                // Every channel is cast to ChannelModel, so a channel of another type throws
                // ClassCastException.
                for (Channel ch : sensor.getChannels()) {
                    ChannelControllerPanel controller = new ChannelControllerPanel();
                    channelsPanel.add(controller);
                    controller.bind((ChannelModel) ch);
                }

                ScriptPlayerPanel scriptPlayer = new ScriptPlayerPanel(strings);
                // Added with BorderLayout's default CENTER position, so it sits below the channels
                // panel at NORTH.
                SensorControllersPanel.this.add(scriptPlayer);
                scriptPlayer.bind(sensor);

                // Children are added after the panel may already be shown, so layout is redone and
                // the panel redrawn.
                SensorControllersPanel.this.invalidate();
                SensorControllersPanel.this.validate();
                SensorControllersPanel.this.repaint();
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
