package com.sun.jme.toolkit.ui;

import com.sun.jme.emulator.events.spi.EventDataProvider;
import com.sun.jme.toolkit.bootstrap.StringUtils;
import com.sun.kvem.ExternalEventManager;
import com.sun.kvem.environment.EventGenUI;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

/**
 * The panel used for displaying the IMSI (International Mobile Subscriber Identity) and the
 * IMEI of the mobile device.
 *
 */
public class ImsiStringPanel extends JPanel implements EventGenUI, EventDataProvider {
    /**
     * The logger
     */
    private static final Logger LOGGER = Logger.getLogger(ImsiStringPanel.class);

    /**
     * The default IMSI.
     */
    private static final String DEFAULT_IMSI = "490154203237518";

    /**
     * Field for IMSI string
     */
    private JFormattedTextField imsiField =
        MobilePanel.createFormattedTextField("###############", DEFAULT_IMSI, null, null);

    /**
     * Field for IMEI string
     */
    private JFormattedTextField imeiField = MobilePanel.createImeiField();

    /**
     * The SPI API names
     */
    private String[] apiName;

    /**
     * setParent does nothing, so this is the only place the panel is registered with a manager.
     */
    public void setExternalEventManager(final ExternalEventManager eem) {
        eem.register(this);
    }

    public void start() {
        // The layout is built here rather than in the constructor, so the panel stays empty until
        // start is called.
        initComponents();
    }

    public String getTitle() {
        return MobilePanel.getUiString("MOBILE");   //NOI18N
    }

    public void setAPIName(final String apiNameArray) {
        // Every element returned by parseList must be a String, or toArray throws
        // ArrayStoreException.
        final List list = StringUtils.parseList(apiNameArray);
        this.apiName = (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Returns the API name for this panel.
     *
     * @return the API panel names
     */
    public String[] getAPIName() {
        // Null until setAPIName has been called. The array is returned as stored, without copying.
        return this.apiName;
    }

    /**
     * Returns the help topic action for this panel.
     *
     * @return always null, this panel has no help action
     *
     */
    public Action getHelpTopicsAction() {
        return null;
    }

    /**
     * Returns the GUI reference for the panel.
     *
     * @return the GUI for the panel
     */
    public JPanel getGUI() {
        // The panel is its own GUI.
        return this;
    }

    /**
     * Does nothing. Registration happens in setExternalEventManager.
     */
    public void setParent(final ExternalEventManager eem) {
    }

    private void initComponents() {
        this.setLayout(new BorderLayout());
        JPanel p = new JPanel(new GridBagLayout());
        // The grid sits in a scroll pane so it can scroll when the window is smaller than the two
        // rows.
        this.add(new JScrollPane(p), BorderLayout.CENTER);
        JLabel lbl = null;
        int row = 0;

        // insets
        Insets il3r0 = new Insets(5, 5, 0, 0);
        // Insets are top, left, bottom, right. Only the second row gets a 5-pixel bottom gap, and
        // the first row's top gap separates the rows.
        Insets il5r0 = new Insets(5, 5, 5, 0);
        Insets ir0 = new Insets(0, 0, 0, 0);
        Insets i3 = new Insets(5, 5, 0, 5);
        Insets i5 = new Insets(5, 5, 5, 5);

        // IMSI
        {
            // label
            lbl = new JLabel(MobilePanel.getUiString("MOBILE", "IMSI"));    //NOI18N
            // Links the label to the field for mnemonics and screen readers.
            lbl.setLabelFor(imsiField);
            // access description
            this.imsiField.getAccessibleContext().setAccessibleName(MobilePanel.getUiString("MOBILE", "IMSI")); //NOI18N
            // add to panel
            p.add(lbl,
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, il3r0, 0, 0));
            // A weightx of 1.0 gives all extra width to the field column, and the label column
            // keeps its preferred width.
            p.add(this.imsiField,
                new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, i3, 0, 0));
        }
        // IMEI
        {
            // label
            lbl = new JLabel(MobilePanel.getUiString("MOBILE", "IMEI"));    //NOI18N
            // This field gets an accessible description, while the IMSI field gets an accessible
            // name.
            lbl.setLabelFor(imeiField);
            // access description
            this.imeiField.getAccessibleContext().setAccessibleDescription(MobilePanel.getUiString("MOBILE", "IMEI")); //NOI18N
            // add to panel
            row++;
            p.add(lbl,
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, il5r0, 0, 0));
            p.add(this.imeiField,
                new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, i5, 0, 0));
        }
        // The glue goes in row 2 with weighty 1.0 and takes all extra height, which keeps both
        // rows at the top.
        p.add(Box.createVerticalGlue(),
            new GridBagConstraints(0, ++row, 1, 1, 0.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL, ir0, 0, 0));
    }

    /**
     * Returns the field value for the exact names "IMSI" or "IMEI". The match is case-sensitive,
     * and any other name or null gives null. The cast throws if a field holds a non-String value.
     */
    public String getEventData(final String name) {
        if (name == null) {
            return null;
        }

        String ret = null;
        if (name.equals("IMSI")) {   //NOI18N
            ret = (String) this.imsiField.getValue();
        } else if (name.equals("IMEI")) {   //NOI18N
            ret = (String) this.imeiField.getValue();
        }

        // Logs only when a value was found.
        if (ret != null) {
            LOGGER.debug("Requested " + name + ", returning " + ret); //NOI18N
        }
        return ret;
    }
}
