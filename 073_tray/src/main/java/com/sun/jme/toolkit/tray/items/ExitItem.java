/*
 * A tray menu item labelled Exit, placed last in the END section. After start has been called,
 * each click counts down the shutdown latch, which must be set through setShutdownLatch before the
 * first click.
 */
package com.sun.jme.toolkit.tray.items;

import com.sun.jme.toolkit.tray.IconItem;
import com.sun.jme.toolkit.tray.IconSection;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.CountDownLatch;

public class ExitItem extends MenuItem implements IconItem {

	private CountDownLatch latch;

	public ExitItem() {
		super("Exit");
	}

	public void start() {
		addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent arg0) {
				// The latch is read at click time, so a later setShutdownLatch call replaces the
				// one counted down.
				latch.countDown();
			}
		});
	}

	public void setShutdownLatch(CountDownLatch latch) {
		this.latch = latch;
	}

	public MenuItem getMenuItem() {
		return this;
	}

	public boolean isVisible() {
		return true;
	}

	public IconSection getSection() {
		return IconSection.END;
	}

	public int getPosition() {
		return Integer.MAX_VALUE;
	}

}
