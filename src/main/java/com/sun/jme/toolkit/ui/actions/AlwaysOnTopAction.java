/*
 * Keeps a frame's always-on-top flag matched to a shared state object; setState and setFrame must
 * both be called before start or any click, since each call reads both fields.
 */
package com.sun.jme.toolkit.ui.actions;

import com.sun.jme.toolkit.ui.util.LocalizedAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.xml.bind.annotation.XmlTransient;

@SuppressWarnings("serial")
public class AlwaysOnTopAction extends LocalizedAction {
	protected JFrame frame;
	@XmlTransient
	protected AlwaysOnTopState state;
	
	public void setState(AlwaysOnTopState state) {
		this.state = state;
	}
	
	public void setFrame(JFrame frame) {
		this.frame = frame;
	}

	public void start() {
		apply();
	}
	
    public void actionPerformed(ActionEvent e) {
    	// The event source must be an AbstractButton, and its selection becomes the stored flag
    	// before it is applied.
    	state.alwaysOnTop = ((AbstractButton)e.getSource()).isSelected();
    	apply();
    }
    
    private void apply() {
   		frame.setAlwaysOnTop(state.alwaysOnTop);
    }
}
