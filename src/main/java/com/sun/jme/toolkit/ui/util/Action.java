package com.sun.jme.toolkit.ui.util;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

/**
 * A Swing action whose name, mnemonic, tool tip and accelerator are set as text, as object files
 * give them.
 */
public abstract class Action extends AbstractAction {

    public void setActionName(String name) {
        putValue(NAME, name);
    }

    /**
     * The first character of the text is the mnemonic.
     */
    public void setMnemonicChar(String mnemonic) {
        if (mnemonic != null && mnemonic.length() > 0) {
            putValue(MNEMONIC_KEY, Integer.valueOf(Character.toUpperCase(mnemonic.charAt(0))));
        }
    }

    public void setTooltipString(String tooltip) {
        putValue(SHORT_DESCRIPTION, tooltip);
    }

    /**
     * The text is a key stroke as KeyStroke.getKeyStroke(String) reads it, for example
     * "ctrl R".
     */
    public void setAccelerator(String accelerator) {
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(accelerator));
    }
}
