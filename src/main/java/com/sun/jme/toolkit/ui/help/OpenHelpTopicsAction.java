package com.sun.jme.toolkit.ui.help;

import com.sun.jme.toolkit.ui.util.LocalizedAction;

import java.awt.event.ActionEvent;

import org.apache.log4j.Logger;

/**
 * Action that shows the help frame, optionally at a given topic.
 */
public class OpenHelpTopicsAction extends LocalizedAction {

    public static final Logger LOGGER =
            Logger.getLogger(OpenHelpTopicsAction.class);

    private HelpFrame helpFrame;

    private String currentID;

    public void setHelpFrame(HelpFrame frame) {
        helpFrame = frame;
    }

    /**
     * Sets the help topic to show when the action is performed.
     * 
     * @param id the help topic id, or null to keep the current topic
     */
    public void setHelpId(String id) {
        currentID = id;
    }

    /**
     * Shows the help frame and restores it if it is iconified.
     * 
     * @param actionEvent the triggering event
     */
    public void actionPerformed(ActionEvent actionEvent) {

        // A null id leaves the viewer on its current topic. setHelpFrame must have been called
        // first.
        if (currentID != null) {
            helpFrame.setHelpId(currentID);
        }
        helpFrame.setVisible(true);
        // setVisible does not restore a minimized frame, so it is set back to normal explicitly.
        if (helpFrame.getState() == HelpFrame.ICONIFIED) {
            helpFrame.setState(HelpFrame.NORMAL);
        }

    }
}
