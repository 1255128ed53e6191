/*
 * A tray menu item that opens a log window. The start method creates one OutputFrame and attaches
 * its appender to the log4j root logger, so every logger that reaches the root writes rows into
 * that frame. Each click only makes the same frame visible. The item shows in the menu only when
 * the argument list holds -XenableOutput, so setArguments must be called before isVisible.
 */
package com.sun.jme.toolkit.tray.items;

import com.sun.jme.toolkit.tray.IconItem;
import com.sun.jme.toolkit.tray.IconSection;
import com.sun.jme.toolkit.tray.items.ui.OutputFrame;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class OutputItem extends MenuItem implements IconItem {

	private ArrayList arguments;

	public OutputItem() {
		super("Show log output");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sun.jme.toolkit.tray.IconItem#start()
	 */
	public void start() {
		final OutputFrame frame = new OutputFrame();
		// Events are captured from here on, whether or not the window is open, so nothing logged
		// before start appears in the table.
		Logger.getRootLogger().addAppender(frame.getAppender());
		addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent arg0) {
				frame.setVisible(true);
			}
		});
	}

	public void setArguments(ArrayList arguments) {
		this.arguments = arguments;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sun.jme.toolkit.tray.IconItem#getMenuItem()
	 */
	public MenuItem getMenuItem() {
		return this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sun.jme.toolkit.tray.IconItem#isVisible()
	 */
	public boolean isVisible() {
		// The match is on a whole list element equal to -XenableOutput, not on a substring.
		return arguments.contains("-XenableOutput");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sun.jme.toolkit.tray.IconItem#getSection()
	 */
	public IconSection getSection() {
		return IconSection.GENERAL;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sun.jme.toolkit.tray.IconItem#getPosition()
	 */
	public int getPosition() {
		return Integer.MAX_VALUE;
	}

}
