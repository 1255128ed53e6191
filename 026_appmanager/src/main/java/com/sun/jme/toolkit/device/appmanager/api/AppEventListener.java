package com.sun.jme.toolkit.device.appmanager.api;

/** A life cycle event listener interface for Java applications.
 * @see AppManager
 */
public interface AppEventListener {
    
    /** Handle an application life cycle event.
     * @param event An event constant defined in {@link AppManagerConstants}.
     * @param appId ID of the application that triggered the event.
     */
    public void handleAppEvent(int event, int appId);
    
}
