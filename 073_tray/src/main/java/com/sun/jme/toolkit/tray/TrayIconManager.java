package com.sun.jme.toolkit.tray;

import java.awt.AWTException;

/**
 * Very simple tray icon manager. Uses the Java6 system tray adapter when
 * running on Java 1.6, otherwise falls back to a dummy adapter.
 * 
 */
public class TrayIconManager {

	SystemTrayAdapter adapter;

	public TrayIconManager() {
		// Only version strings starting with "1.6" try the Java6 adapter. Any other runtime, or
		// any failure to load it, gets the dummy adapter.
		if (System.getProperty("java.version").startsWith("1.6")) {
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
