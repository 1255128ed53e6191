package com.sun.jme.toolkit.ui.about;

import com.sun.kvem.util.ToolkitResources;

import javax.swing.JButton;

/**
 * A convenient button that content is setup for the given resource text.
 */
@SuppressWarnings("serial")
public class ResourceButton extends JButton {
    /**
     * Creates the button
     * 
     * @param key
     *            the localized text key in the resource bundle
     * @param action
     *            the string action that this button fires
     */
    public ResourceButton(String key, String action) {
        // JButton's constructor calls the overridden setText, so the key is translated during
        // construction.
        super(key);
        setActionCommand(action);
    }

    /**
     * Sets the text of the button as localized text from the resource bundle.
     * 
     * @param label
     *            the key to get the localized text from the resource bundle
     */
    @Override
    public void setText(String label) {
        // Every caller, including the superclass, must pass a resource key, not display text.
        super.setText(ToolkitResources.getString(label));
    }
}
