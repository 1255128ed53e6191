/*
 * Collects sensor proxies and, once started, builds a panel that shows the hand-set controls of
 * one sensor at a time, chosen by URL in a combo box. Proxies must be added before start, because
 * start reads the list only once. It registers itself with the external event manager as a tab
 * whose title comes from the toolkit's resources.
 */
package com.sun.kvem.sensor;

import com.sun.kvem.ExternalEventManager;
import com.sun.kvem.environment.EventGenUI;
import com.sun.kvem.sensor.api.GuiSensorProxy;
import com.sun.kvem.sensor.api.SensorProxy;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * The device's sensors, which its applications measure; as the sensors tab of the external events
 * window it shows the controls of the sensor chosen.
 */
public class SensorProxyServer extends JPanel implements EventGenUI {
    /**
     * Kept in the order of adding, which is also the order of the chooser's items.
     */
    private final List<SensorProxy> sensors = new ArrayList<SensorProxy>();

    public void addSensorProxy(SensorProxy sensor) {
        sensors.add(sensor);
    }

    public SensorProxy[] getSensorProxy() {
        return sensors.toArray(new SensorProxy[sensors.size()]);
    }

    public void setExternalEventManager(ExternalEventManager manager) {
        manager.register(this);
    }

    public void start() {
        final CardLayout cards = new CardLayout();
        final JPanel controls = new JPanel(cards);
        final JComboBox chooser = new JComboBox();
        for (SensorProxy sensor : sensors) {
            // Only GUI proxies whose controls are not null get a card; the others stay in the list
            // but have nothing to show.
            if (sensor instanceof GuiSensorProxy && ((GuiSensorProxy) sensor).getGuiControls() != null) {
                // The URL is both the chooser item and the card's name, and that shared name is
                // how a selection finds its card.
                String url = sensor.getSensorInfo().getURL();
                chooser.addItem(url);
                controls.add(((GuiSensorProxy) sensor).getGuiControls(), url);
            }
        }
        chooser.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Until the first selection, the card layout shows the first card added, which
                // matches the combo box's first item.
                cards.show(controls, (String) chooser.getSelectedItem());
            }
        });
        setLayout(new BorderLayout(0, 6));
        setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        add(chooser, BorderLayout.NORTH);
        add(controls, BorderLayout.CENTER);
    }

    public String getTitle() {
        return ToolkitResources.getString("SENSORS");
    }

    public JPanel getGUI() {
        return this;
    }

    public void setParent(ExternalEventManager parent) {
    }

    public String getEventData(String event) {
        return null;
    }
}
