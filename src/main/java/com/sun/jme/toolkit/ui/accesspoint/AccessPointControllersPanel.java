/*
 * Builds a form of fifteen controls, one for each access point property, and keeps it in step with
 * an AccessPointModel in both directions. bind stores the model, fills the controls through show,
 * and then wires each control so that an edit reaches edit, which writes that one value into the
 * model. Each change the model reports comes back through show on the Swing event thread and
 * rewrites every control. While show runs, the showing flag stops the events that setting a
 * control raises from being written back as edits.
 */
package com.sun.jme.toolkit.ui.accesspoint;

import com.sun.jme.toolkit.ui.accesspoint.api.BearerType;
import com.sun.jme.toolkit.ui.accesspoint.api.NetworkInterfaceSelector;
import com.sun.jme.toolkit.ui.accesspoint.api.NetworkType;
import com.sun.kvem.util.LabeledComponentBlock;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The form of one access point: each field edits its property, and shows the changes made
 * elsewhere (the table, the device).
 */
public class AccessPointControllersPanel extends JPanel {
    private final JTextField name = new JTextField(16);
    /**
     * Steps by 1 between 0 and 1000; this integer model yields Integers, which edit relies on when
     * it casts the value.
     */
    private final JSpinner priority = new JSpinner(new SpinnerNumberModel(0, 0, 1000, 1));
    private final JTextField serviceType = new JTextField(16);
    private final JComboBox bearerType = new JComboBox(BearerType.values());
    private final JComboBox networkType = new JComboBox(NetworkType.values());
    private final JCheckBox available = new JCheckBox();
    private final JCheckBox connected = new JCheckBox();
    private final JComboBox networkInterface = new JComboBox(NetworkInterfaceSelector.getNetworkInterfaces(true));
    private final JTextField httpProxy = new JTextField(16);
    private final JTextField httpsProxy = new JTextField(16);
    private final JCheckBox useHttpProxyAuth = new JCheckBox();
    private final JTextField httpProxyUserName = new JTextField(16);
    private final JPasswordField httpProxyPassword = new JPasswordField(16);
    private final JSpinner wifiStrength = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
    private final JTextField wifiSSID = new JTextField(16);
    /**
     * Null until bind runs. edit writes here, and it can only be reached once bind has set this,
     * because bind is also what adds the listeners.
     */
    private AccessPointModel accessPoint;
    /**
     * True only while show copies the model into the controls. edit returns at once then, so a
     * combo's action or a spinner's change raised by show is not sent back to the model.
     */
    private boolean showing;

    public AccessPointControllersPanel() {
        super(new BorderLayout());
        LabeledComponentBlock form = new LabeledComponentBlock();
        row(form, "NAME", name);
        row(form, "PRIORITY", priority);
        row(form, "SERVICE_TYPE", serviceType);
        row(form, "BEARER", bearerType);
        row(form, "NETWORK", networkType);
        row(form, "AVAILABLE", available);
        row(form, "CONNECTED", connected);
        row(form, "INTERFACE", networkInterface);
        row(form, "HTTP_PROXY", httpProxy);
        row(form, "HTTPS_PROXY", httpsProxy);
        row(form, "PROXY_AUTH", useHttpProxyAuth);
        row(form, "PROXY_USER", httpProxyUserName);
        row(form, "PROXY_PASSWORD", httpProxyPassword);
        row(form, "WIFI_STRENGTH", wifiStrength);
        row(form, "WIFI_SSID", wifiSSID);
        // NORTH keeps the form at its preferred height at the top instead of stretching it over
        // the whole panel.
        add(form, BorderLayout.NORTH);
    }

    private static void row(LabeledComponentBlock form, String key, JComponent component) {
        // The key names a text resource, so NAME becomes ACCESS_POINT.FIELD.NAME and the label
        // shows that resource.
        form.addRow(ToolkitResources.getString("ACCESS_POINT.FIELD." + key), component);
    }

    /**
     * Shows the access point and edits it from now on.
     */
    public void bind(final AccessPointModel model) {
        accessPoint = model;
        // Runs before any listener is added, so this first fill raises no edits even without the
        // showing flag.
        show(model);
        // Each bind call adds another listener to the given model and another set to the controls,
        // and any added by earlier calls stay registered.
        model.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Any model event, whatever its property, rereads the whole model; invokeLater
                // makes sure the controls are touched on the Swing event thread, whichever thread
                // fired the event.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        show(model);
                    }
                });
            }
        });
        ActionListener edited = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                edit(e.getSource());
            }
        };
        // A text field commits on Enter through the action listener and on losing focus through
        // this one, so leaving a field without pressing Enter still saves it.
        FocusAdapter left = new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                edit(e.getSource());
            }
        };
        ChangeListener changed = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                edit(e.getSource());
            }
        };
        // The password field is a JTextField too, so it gets the same two listeners.
        for (JTextField field : new JTextField[] {name, serviceType, httpProxy, httpsProxy, httpProxyUserName, httpProxyPassword, wifiSSID}) {
            field.addActionListener(edited);
            field.addFocusListener(left);
        }
        for (JComboBox combo : new JComboBox[] {bearerType, networkType, networkInterface}) {
            combo.addActionListener(edited);
        }
        for (JCheckBox box : new JCheckBox[] {available, connected, useHttpProxyAuth}) {
            box.addActionListener(edited);
        }
        // Spinners report every value change at once, including each arrow step, not only when
        // focus leaves.
        priority.addChangeListener(changed);
        wifiStrength.addChangeListener(changed);
    }

    private void show(AccessPointModel model) {
        showing = true;
        name.setText(model.getName());
        priority.setValue(model.getPriority());
        serviceType.setText(model.getServiceType());
        bearerType.setSelectedItem(model.getBearerType());
        networkType.setSelectedItem(model.getNetworkType());
        available.setSelected(model.isAvailable());
        connected.setSelected(model.isConnected());
        networkInterface.setSelectedItem(model.getNetworkInterface());
        httpProxy.setText(model.getHttpProxy());
        httpsProxy.setText(model.getHttpsProxy());
        useHttpProxyAuth.setSelected(model.isUseHttpProxyAuth());
        httpProxyUserName.setText(model.getHttpProxyUserName());
        // The decoded password is shown, and edit stores the field's text back through
        // setHttpProxyPassword.
        httpProxyPassword.setText(model.getDecodedHttpProxyPassword());
        wifiStrength.setValue(model.getWifiStrength());
        wifiSSID.setText(model.getWifiSSID());
        showing = false;
    }

    /**
     * Gives the access point the value of the field that was edited.
     */
    private void edit(Object field) {
        if (showing) {
            return;
        }
        if (field == name) {
            accessPoint.setName(name.getText());
        } else if (field == priority) {
            // The spinner's number model holds Integers, so this cast holds for values set through
            // the spinner.
            accessPoint.setPriority((Integer) priority.getValue());
        } else if (field == serviceType) {
            accessPoint.setServiceType(serviceType.getText());
        } else if (field == bearerType) {
            accessPoint.setBearerType((BearerType) bearerType.getSelectedItem());
        } else if (field == networkType) {
            accessPoint.setNetworkType((NetworkType) networkType.getSelectedItem());
        } else if (field == available) {
            accessPoint.setAvailable(available.isSelected());
        } else if (field == connected) {
            accessPoint.setConnected(connected.isSelected());
        } else if (field == networkInterface) {
            accessPoint.setNetworkInterface((NetworkInterfaceSelector) networkInterface.getSelectedItem());
        } else if (field == httpProxy) {
            accessPoint.setHttpProxy(httpProxy.getText());
        } else if (field == httpsProxy) {
            accessPoint.setHttpsProxy(httpsProxy.getText());
        } else if (field == useHttpProxyAuth) {
            accessPoint.setUseHttpProxyAuth(useHttpProxyAuth.isSelected());
        } else if (field == httpProxyUserName) {
            accessPoint.setHttpProxyUserName(httpProxyUserName.getText());
        } else if (field == httpProxyPassword) {
            // getPassword returns the characters, and they are made into a String for the model.
            accessPoint.setHttpProxyPassword(new String(httpProxyPassword.getPassword()));
        } else if (field == wifiStrength) {
            accessPoint.setWifiStrength((Integer) wifiStrength.getValue());
        } else {
            // Only wifiSSID reaches this branch, because bind registers edit on these fifteen
            // controls alone. A new control needs its own branch above, or its value will be
            // written as the SSID.
            accessPoint.setWifiSSID(wifiSSID.getText());
        }
    }
}
