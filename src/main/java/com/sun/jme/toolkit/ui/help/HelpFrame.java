/*
 * Shows a JavaHelp viewer in a window over one master help set that other help sets are merged
 * into. Callers set the product name, add help sets and optionally a topic, then call start, which
 * titles, sizes and fills the window; setup errors are logged, not thrown.
 */
package com.sun.jme.toolkit.ui.help;

import com.sun.kvem.util.ToolkitResources;

import java.awt.Dialog;
import java.text.MessageFormat;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.help.JHelp;
import javax.swing.JFrame;

import org.apache.log4j.Logger;

/**
 * Window showing the help viewer over the merged help sets.
 */

public class HelpFrame extends JFrame {

    public static final Logger LOGGER = Logger.getLogger(HelpFrame.class);

    private String productName;
    private HelpSet master = new HelpSet();
    /**
     * The viewer is bound to the master set here, so sets added later through addHelpSet show up
     * in this same viewer.
     */
    private JHelp helpViewer = new JHelp(master);

    public void setProductName(String name) {
        // Read only when start runs, so set this first or the title is formatted with null.
        productName = name;
    }

    public void addHelpSet(Helpset helpSet) throws HelpSetException {
        master.add(helpSet.helpSet());
    }

    public void setHelpId(String id) {
        helpViewer.setCurrentID(id);
    }

    public void start() {
        initialize();
    }

    private void initialize() {
        try {
            setTitle(
                    MessageFormat.format(
                            ToolkitResources
                                    .getString("DIALOG.TITLE.HELP"),
                            productName));
            setSize(600, 600);
            getContentPane().add(helpViewer);
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            setLocationRelativeTo(null);
            // Keeps help usable while an application-modal dialog is open.
            setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        } catch (Exception e) {
            LOGGER.error(e, e);
        }
    }
}
