/*
 * Swing menu whose char mnemonic setter forwards to JMenu.setMnemonic.
 */
package com.sun.jme.toolkit.ui.util;

import javax.swing.JMenu;

public class Menu extends JMenu {
    
    public void setMnemonicChar(char mnemonicChar) {
	setMnemonic(mnemonicChar);
    }

}
