package com.sun.jme.toolkit.ui.actions;

import com.sun.jme.toolkit.device.appmanager.AppManagerException;
import com.sun.jme.toolkit.device.appmanager.api.AppEventListener;
import com.sun.jme.toolkit.device.appmanager.api.AppManager;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;
import com.sun.jme.toolkit.ueiproxy.MIDletSuiteDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Abstract class to process an action using AMS client library. This class
 * provides the code to register to AppManager object callback and
 * unregister the callback.
 */
abstract class AmsExecAction implements AppEventListener {
	private static final String APP_MANAGER = "AppManager";
	private ObjectServerConnection deviceConnection;
	protected String errorTitle;
	protected String errorMessage;
	protected String errorParam;
	protected AmsEvent event;
	protected AppManager appManager;
	/**
	 * A count of one means a single countDown releases all waiters. The latch cannot be reset, so
	 * each instance serves one action.
	 */
	protected CountDownLatch latch = new CountDownLatch(1);

	protected AmsExecAction() {
	}

	protected AmsExecAction(AmsEvent event, ObjectServerConnection deviceConnection) {
		this.event = event;
		this.deviceConnection = deviceConnection;
	}

	/**
	 * Execute the command.
	 */
	abstract void execAction();
	
	/**
	 * This is a convenience method for the caller of this service to find out if an
	 * error had occurred.
	 * @return <code>true</code> if error occurred.
	 */
	boolean isError() {
		// An empty message counts as no error. A title alone never signals one.
		return (errorMessage != null && errorMessage.length() > 0);
	}

	String getErrorTitle() {
		return errorTitle;
	}
	
	String getErrorMessage() {
		return errorMessage;
	}
	
	String getErrorParam() {
		return errorParam;
	}
		
	/**
	 * Looks up the AppManager object and registers this object as its
	 * event listener. On failure the given error title and message are stored.
	 * 
	 * @return <code>true</code> if the callback was registered.
	 */
	protected boolean registerAppManagerListener(String errorTitle, String errorMessage) {
		try {
			// A null lookup and a thrown exception are reported the same way, with the caller's
			// title and message.
			appManager = (AppManager) deviceConnection.findObject(AppManager.class, APP_MANAGER);
			if (appManager != null) {
				deviceConnection.registerCallback(APP_MANAGER, AppEventListener.class, this, "addAppEventListener",
						"removeAppEventListener");
			} else {
				this.errorTitle = errorTitle;
				this.errorMessage = errorMessage;
				return false;
			}
		} catch (Exception e) {
			this.errorTitle = errorTitle;
			this.errorMessage = errorMessage;
			return false;
		}

		return true;
	}

	/**
	 * This call removes callback listener registered earlier. If this call
	 * fails just ignore it.
	 */
	protected void unRegisterAppManagerListener() {
		try {
			deviceConnection.unregisterCallback(APP_MANAGER, this);
		} catch (Exception e) {
			// failure is ignored
		}
		return;
	}

	/**
	 * Generic events are ignored. Subclasses react through handleAmsEvent.
	 */
	public void handleAppEvent(int type, String event, int status) {/* no-op*/};

	abstract public void handleAmsEvent(byte[] appEvent, int status);

	/**
	 * Check if specified MIDlet suite is installed on the device
	 * 
	 * @return <code>true</code> if already installed.
	 */
	protected boolean isMIDletSuiteInstalled(String suiteName, String vendorName) {
		ArrayList descriptorsList = null;

		try {
			// Relies on appManager, which is set only by registerAppManagerListener.
			descriptorsList = MIDletSuiteDescriptor.getSuitesDescriptors(appManager);
		} catch (AppManagerException ame) {
			// A failed query is reported as "not installed", not as an error.
			return false;
		}
		
		// found nothing so just return.
		if (descriptorsList == null || descriptorsList.size() == 0)
			return false;

		MIDletSuiteDescriptor[] suiteDescriptors = (MIDletSuiteDescriptor[]) descriptorsList
				.toArray(new MIDletSuiteDescriptor[0]);
		
		// sort so we can do binary search below
		Arrays.sort(suiteDescriptors);
		// The search uses the same ordering as the sort. Any non-negative index means a match
		// under MIDletSuiteDescriptor's comparison.
		return Arrays.binarySearch(suiteDescriptors, new MIDletSuiteDescriptor(suiteName, vendorName)) > -1;
	}
}
