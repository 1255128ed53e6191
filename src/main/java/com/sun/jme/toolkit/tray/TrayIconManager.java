package com.sun.jme.toolkit.tray;

import java.awt.AWTException;

/**
 * Very simple tray icon manager. Uses the Java6 system tray adapter when
 * the system tray is supported, otherwise falls back to a dummy adapter.
 * 
 */
public class TrayIconManager {

	SystemTrayAdapter adapter;

	public TrayIconManager() {
		// The Java6 adapter is used where the system tray is supported. Without a tray, or on
		// any failure to load it, the dummy adapter is used.
		if (java.awt.SystemTray.isSupported()) {
			try {
				// Loaded by name, so this class has no compile-time reference to Java6Adapter.
				adapter = (SystemTrayAdapter) Class.forName(
						"com.sun.jme.toolkit.tray.Java6Adapter").newInstance();
			} catch (Exception e) {
				adapter = new DummyAdapter();
			}
		} else {
			adapter = new DummyAdapter();
		}
	}

	public void start() throws AWTException {
		adapter.start();
	}

	public void stop() {
		adapter.stop();
	}

	public void addItem(IconItem item) {
		adapter.addItem(item);
	}

	public void showMessage(String title, String gen) {
		adapter.showMessage(title, gen);
	}
}
